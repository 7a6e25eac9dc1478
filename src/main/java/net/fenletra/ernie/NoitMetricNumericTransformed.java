package net.fenletra.ernie;

import com.omniti.reconnoiter.event.NoitMetricNumeric;

import java.util.HashMap;

/*
 * A NoitMetricNumeric that also carries a map from ordering id to
 * transformed value, parsed from the eighth part of the message.
 */
public class NoitMetricNumericTransformed extends NoitMetricNumeric {
    
  private static final String RECORD_SEPARATOR = ",";
  private static final String KEY_VALUE_SEPARATOR = ":";
  
  private final HashMap<Integer, Double> transforms = new HashMap<Integer, Double>();
  
  public String getPrefix() { return "MT"; }
  public int numparts() { return 8; }
  public NoitMetricNumericTransformed() {}
  
  public NoitMetricNumericTransformed(String[] parts) throws Exception {
    super(parts);
   
    // Parses parts[7], e.g. "1:2.5,3:nan" gives {1=2.5, 3=NaN}. A record that does not split into
    // exactly one key and one value throws, and a non-integer key throws NumberFormatException.
    for(String record: parts[7].split(RECORD_SEPARATOR)) {     
      String[] keyValueSplit = record.split(KEY_VALUE_SEPARATOR); 
      if (keyValueSplit.length != 2)
        throw new Exception("Error parsing transform String."); 
      Double value;
      try {
        // "nan" is rewritten to "NaN" so Double.valueOf accepts it.
        value = Double.valueOf(keyValueSplit[1].replace("nan", "NaN"));
      } catch (NumberFormatException e) {
        value = null; // unparsable values are stored as null
      }
      transforms.put(Integer.valueOf(keyValueSplit[0]), value);
    }   
  }
  
  /**
   * Returns null both for an unknown ordering id and for a value that could not be parsed.
   */
  public Double getTransform(Integer orderingId) {
      return transforms.get(orderingId);
  }
  
  public String getNoit() {
    return null;
  }
}
