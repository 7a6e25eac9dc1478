package net.fenletra.snowth;

import java.util.Collections;
import java.util.Map;

/**
 * One row of an extension answer: the start of its rollup period (whence, in seconds) and the
 * named numeric values the node computed for that period, such as "v", "p" and "dev".
 */
public class SnowthNumericExData {
  private long whence;
  private Map<String, Double> values;

  SnowthNumericExData(long whence, Map<String, Double> values) {
    this.whence = whence;
    this.values = Collections.unmodifiableMap(values);
  }
  /* Seconds since the epoch. */
  public long getWhence() {
    return whence;
  }
  /* The named value, or null when the row does not hold it. */
  public Double getValue(String name) {
    return values.get(name);
  }
  /* Every named value of the row, in the order the node sent them; read-only. */
  public Map<String, Double> getValues() {
    return values;
  }
}
