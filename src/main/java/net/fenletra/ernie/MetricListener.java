/*
 * Fans metric log lines out to consumers registered per check uuid and period. addListener finds
 * or creates the MetricListener for a key in the live map and adds a new queue to its set. publish
 * offers a line to every queue in that set. A consumer drains its queue with blockingGet and
 * leaves with abandon. Every access to a set synchronizes on the set itself.
 */
package net.fenletra.ernie;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MetricListener
{
  static ConcurrentHashMap<MLKey, MetricListener> live =
    new ConcurrentHashMap<MLKey, MetricListener>();

  /**
   * Equality and hashing use both the uuid and the period; compareTo orders by uuid first, then by
   * period.
   */
  public static class MLKey {
    public UUID _id;
    public int _period;

    public MLKey(UUID id, int period) {
      _id = id;
      _period = period;
    }

    public boolean equals(Object o) {
      return(_id.equals(((MLKey)o)._id)
	     && _period == ((MLKey)o)._period);
    }

    public int hashCode() {
      return(_id.hashCode() ^ _period);
    }

    public int compareTo(Object o) {
      int rv;
      rv = _id.compareTo(((MLKey)o)._id);

      if(rv != 0)
	return rv;
      else if(_period < ((MLKey)o)._period)
	return -1;
      else if(_period == ((MLKey)o)._period)
	return 0;
      else
	return 1;
    }
  }

  public static class MLQ {
    int _period;
    LinkedBlockingQueue<String> bq;
    Set<MLQ> containingSet;

    public MLQ(Set<MLQ> cs, int period) {
      _period = period;
      containingSet = cs;
      bq = new LinkedBlockingQueue<String>();
    }

    /**
     * Waits up to 2 * _period milliseconds, or 1000 when the period is 0; for example, a period of
     * 500 waits 1000 ms. Returns null on timeout, and an interrupt restarts the wait.
     */
    public String blockingGet() {
      String logline = null;
      int wait;

      while(true) {
	wait = 2 * _period;
	if(wait == 0)
	  wait = 1000;

	try {
	  logline = bq.poll(wait, TimeUnit.MILLISECONDS);
	}
	catch(InterruptedException e) {
	  continue;
	}

	break;
      }

      return logline;
    }

    public void blockingPut(String logline) {
      // The queue is unbounded, so offer does not block.
      bq.offer(logline);
    }

    public void abandon() {
      synchronized(containingSet) {
        containingSet.remove(this);
      }
      containingSet = null;
    }
  }

  /*
   * Hands the M line of cm to every listener of (id, period).
   */
  public static void publish(UUID id, int period, CompositeMetric cm) {
    MLKey key = new MLKey(id, period);
    MetricListener ml = live.get(key);

    if(ml == null)
      return; // No one is listening

    Set<MLQ> set = ml.getContainingSet();
    String logline;

    // The M line is built only when at least one queue is registered.
    if(set.size() > 0) {
      logline = cm.Mline();
      synchronized(set) {
	for(MLQ mlq : set)
	  mlq.blockingPut(logline);
      }
    }
  }

  public static void publish(UUID id, int period, String logline) {
    MLKey key = new MLKey(id, period);
    MetricListener ml = live.get(key);

    if(ml == null)
      return; // No one is listening

    synchronized(ml.getContainingSet()) {
      for(MLQ mlq : ml.getContainingSet()) {
        Ernie.trace.metricListenerPublish(id.toString(), period, logline);
        mlq.blockingPut(logline);
      }
    }
  }

  public static MLQ addListener(UUID id, int period) {
    MLKey key = new MLKey(id, period);
    MetricListener old, ml = live.get(key);
    MLQ mlq;

    // If another thread registers the key first, putIfAbsent returns that thread's instance and
    // this one is discarded, so both queues end up in one set.
    if(ml == null) {
      ml = new MetricListener();
      old = live.putIfAbsent(key, ml);
      if(old != null)
	ml = old;
    }

    Set<MLQ> _cs = ml.getContainingSet();

    synchronized (_cs) {
      mlq = new MLQ(_cs, period);
      _cs.add(mlq);
    }

    return mlq;
  }

  protected Set<MLQ> lbq;

  public MetricListener() {
    lbq = new HashSet<MLQ>();
  }

  public Set<MLQ> getContainingSet() {
    return lbq;
  }

  public void finalize() { }
}
