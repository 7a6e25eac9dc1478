/*
 * Handles a three-part stratcon message whose part two is a composite's UUID, and removes that
 * composite through CompositeMetric.removeEquation.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.StratconMessage;

import java.util.UUID;

public class CompositeMetricRemoveEventHandler extends StratconMessage {
  private String uuid;
  private String name;
  private String eq;

  @Override
  public String getPrefix() {
    return "net.fenletra.ernie.CompositeMetricRemoveEventHandler";
  }
  public int numparts() { return 3; }
  public CompositeMetricRemoveEventHandler() { }
  public CompositeMetricRemoveEventHandler(String parts[]) throws Exception {
    super(parts);
    this.uuid = parts[2];
  }
  public void handle(IEventHandler eh) {
    Ernie.log("Removing Composite Metric " + this.uuid,"debug");
    // A malformed uuid throws IllegalArgumentException before anything is removed.
    CompositeMetric.removeEquation(UUID.fromString(this.uuid));
  }
}
