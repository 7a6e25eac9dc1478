/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: a text metric, from an M line of type s (see NoitMetricGeneric).
 */
package com.omniti.reconnoiter.event;

public class NoitMetricText extends NoitMetricGeneric {
  /** The text (field 6), or null when the line carried "[[null]]". */
  public String message;

  public NoitMetricText() {
    super();
  }

  public NoitMetricText(String[] parts) throws Exception {
    super(parts);
    message = parts[6].equals("[[null]]") ? null : parts[6];
  }

  public String getPrefix() { return "M"; }
  public int numparts() { return 7; }

  public String getMessage() { return message; }
}
