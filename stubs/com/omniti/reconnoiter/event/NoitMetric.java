/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: an M line as it arrives, holding the numeric or the text metric that its type field
 * (s for text; n, i, I, l, L numeric) makes of it. Handling it hands that metric on.
 */
package com.omniti.reconnoiter.event;

import com.omniti.reconnoiter.IEventHandler;

public class NoitMetric extends NoitEvent {
  private NoitMetricGeneric metric;

  public NoitMetric() {
    super();
  }

  /** Throws on an unknown type or a line its metric rejects. */
  public NoitMetric(String[] parts) throws Exception {
    super(parts);
    String type = parts[5];
    if (type.equals("s"))
      metric = new NoitMetricText(parts);
    else if (type.length() == 1 && "niIlL".indexOf(type.charAt(0)) >= 0)
      metric = new NoitMetricNumeric(parts);
    else
      throw new Exception("unknown metric type '" + type + "'");
  }

  public String getPrefix() { return "M"; }
  public int numparts() { return 7; }

  /** Sends the numeric or text metric to the handler in place of this message. */
  public void handle(IEventHandler eh) {
    eh.sendEvent(metric);
  }

  public boolean isNumeric() { return metric instanceof NoitMetricNumeric; }
  public boolean isText() { return metric instanceof NoitMetricText; }
  /** The numeric metric, or null for a text one. */
  public NoitMetricNumeric getNumeric() {
    return isNumeric() ? (NoitMetricNumeric)metric : null;
  }

  public String getCheck_name() { return metric.getCheck_name(); }
  public String getCheck_module() { return metric.getCheck_module(); }
  public String getUuid() { return metric.getUuid(); }
  public String getName() { return metric.getName(); }
  public long getTime() { return metric.getTime(); }
}
