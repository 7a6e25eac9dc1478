/*
 * Handles a three-part stratcon message whose part two is a child id. It purges that id from the
 * dependency cache, and does nothing if the cache has not been initialized.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.StratconMessage;

public class DependencyEventHandler extends StratconMessage {
  private int ecid;

  @Override
  public String getPrefix() {
    return "net.fenletra.ernie.DependencyEventHandler.purgeone";
  }
  public int numparts() { return 3; }
  public DependencyEventHandler() { }
  public DependencyEventHandler(String parts[]) throws Exception {
    super(parts);
    // A non-numeric id throws here, so the message fails construction.
    this.ecid = Integer.parseInt(parts[2]);
  }
  public void handle(IEventHandler eh) {
    DependencyCache cache = DependencyCache.getCache();
    if(cache != null) { cache.purge(this.ecid); }
  }
}
