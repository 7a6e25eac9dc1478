/*
 * Turns a nine-part stratcon message into a composite definition and registers it through
 * CompositeMetric.addEquation. Parts two to eight carry uuid, target, module, name, metric name,
 * period and equation, in that order.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.StratconMessage;

import java.util.UUID;

public class CompositeMetricAddEventHandler extends StratconMessage {
  private String uuid;
  private String target;
  private String module;
  private String name;
  private String metric_name;
  private String eq;
  private Integer period;
  private Integer account_id;

  @Override
  public String getPrefix() {
    return "net.fenletra.ernie.CompositeMetricAddEventHandler";
  }
  public int numparts() { return 9; }
  public CompositeMetricAddEventHandler() { }
  public CompositeMetricAddEventHandler(String parts[]) throws Exception {
    super(parts);
    this.uuid = parts[2];
    this.target = parts[3];
    this.module = parts[4];
    this.name = parts[5];
    this.metric_name = parts[6];
    // A non-numeric period throws here, so the message fails construction instead of reaching
    // handle.
    this.period = new Integer(parts[7]);
    this.eq = parts[8];
  }
  public void handle(IEventHandler eh) {
    Ernie.log("Adding Composite Metric " + this.target + " " + this.uuid
              + " " + this.metric_name + " = " + this.eq + " @ " + this.period,"debug");
    // A malformed uuid throws IllegalArgumentException here, before addEquation is called.
    CompositeMetric.addEquation(this.target, this.module, this.name, UUID.fromString(this.uuid), this.metric_name, this.eq, this.period);
  }
}
