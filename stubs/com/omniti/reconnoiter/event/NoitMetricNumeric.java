/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: a numeric metric, from an M line of type n, i, I, l or L (see NoitMetricGeneric).
 */
package com.omniti.reconnoiter.event;

public class NoitMetricNumeric extends NoitMetricGeneric {
  private Double value;

  public NoitMetricNumeric() {
    super();
  }

  /**
   * The value (field 6) "[[null]]" means none; "nan" and "inf" as a C program prints them are
   * read as NaN and infinity. Any other non-number throws.
   */
  public NoitMetricNumeric(String[] parts) throws Exception {
    super(parts);
    String v = parts[6];
    if (v.equals("[[null]]")) value = null;
    else if (v.equalsIgnoreCase("nan") || v.equalsIgnoreCase("-nan")) value = Double.NaN;
    else if (v.equalsIgnoreCase("inf") || v.equalsIgnoreCase("+inf")) value = Double.POSITIVE_INFINITY;
    else if (v.equalsIgnoreCase("-inf")) value = Double.NEGATIVE_INFINITY;
    else value = Double.valueOf(v);
  }

  public String getPrefix() { return "M"; }
  public int numparts() { return 7; }

  /** The sample, or null when the line carried none. */
  public Double getValue() { return value; }
}
