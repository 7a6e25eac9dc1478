/*
 * Decides for each incoming stratcon message whether further handling should stop; stopProcessing
 * returns true to drop the message. A message with a timestamp is first checked for duplicates
 * against per-thread, per-second sets of signatures. Next, a shared per-prefix counter is
 * incremented and reported. Finally, metrics pass only when they come from the selfcheck module or
 * have numeric or text fault rules. observe refreshes the core counters from the event handler
 * before delegating to stopProcessing.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.MessageHandler;
import com.omniti.reconnoiter.StratconMessage;
import com.omniti.reconnoiter.event.NoitBundlev2;
import com.omniti.reconnoiter.event.NoitMetric;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

import net.fenletra.ResmonResult;

import org.apache.log4j.Logger;

public class MQObserver implements MessageHandler
{
  static Logger logger=Logger.getLogger(MQObserver.class.getName());
  /**
   * Slot ages are measured in nanoseconds, so the limit works out to 20 * 1000000000 = 2e10 ns.
   */
  private static final long AGE_OUT_SECONDS = 20;

  protected class SillyCounter {
    public long cnt;
    public SillyCounter() {
      cnt = 0;
    }
  }
  static private ResmonResult rr = ErnieResmon.getModule("firehose");
  /**
   * Reports dup_cnt, which is kept separately by each observer instance.
   */
  static private ResmonResult.ResmonMetricData rr_dup = rr.set("duplicates", 0);
  static private ResmonResult rre = ErnieResmon.getModule("core");
  private long dup_cnt = 0;
  /**
   * Holds the signatures seen within one time slot. last_update moves forward on every lookup, so
   * a slot that keeps receiving messages does not age out.
   */
  protected class DupSuppress {
    private long last_update;

    public DupSuppress() {
      last_update = System.nanoTime();
      seen = new HashSet<StupidBB>();
    }
    public DupSuppress(long now) {
      last_update = now;
      seen = new HashSet<StupidBB>();
    }
    private HashSet<StupidBB> seen;
    /**
     * Returns true when the same bytes were already recorded, because HashSet.add returns false
     * for an element that is already present.
     */
    public boolean seen(byte[] bytes) {
      last_update = System.nanoTime();
      return !seen.add(new StupidBB(bytes));
    }
    public long age(long now) {
      return now - last_update;
    }
    public long age() {
      return age(System.nanoTime());
    }

    public int size() {
      return seen.size();
    }

    /**
     * Wraps a byte array so the set compares contents, since bare arrays use identity equality.
     * The hash is the sum of the signed bytes; for example, {1, -2, 3} hashes to 2.
     */
    protected class StupidBB {
      public byte[] b;
      public StupidBB(byte[] _b) {
        b = _b;
      }
      public int hashCode() {
        int hc = 0;
        for(int i=0; i<b.length; i++)
          hc += b[i];
        return hc;
      }
      public boolean equals(Object other) {
        return Arrays.equals(b, ((StupidBB)other).b);
      }
    }
  }
  private static Hashtable<String,SillyCounter> counts =
      new Hashtable<String,SillyCounter>();
  /**
   * Each thread keeps its own slot table, so a signature is only matched against messages handled
   * on the same thread.
   */
  private static ThreadLocal<Hashtable<Long,DupSuppress>> dups_tls =
    new ThreadLocal<Hashtable<Long,DupSuppress>>() {
      protected synchronized Hashtable<Long,DupSuppress> initialValue() {
        return new Hashtable<Long,MQObserver.DupSuppress>();
      }
    };

  public MQObserver(IEventHandler _eh) {
    eh = _eh;
  }
  private IEventHandler eh;
  public boolean observe(StratconMessage m, String source) {
    if(eh != null) {
      rre.set("events_processed", eh.getNumEventsHandled());
      rre.set("microseconds_processed", eh.getMicrosecondsHandlingEvents());
    }
    return stopProcessing(m,source);
  }
  public boolean stopProcessing(StratconMessage m, String source) {
    Long slot = 0L;
    String name = m.getClass().getName();
    if(m instanceof NoitMetric) {
      NoitMetric nm = (NoitMetric)m;
      // For example, a time of 12345678 ms falls in slot 12345.
      slot = nm.getTime() / 1000L; /* one slot per second */
    }
    else if(m instanceof NoitMetricNumericTransformed) {
      NoitMetricNumericTransformed nmt = (NoitMetricNumericTransformed)m;
      slot = nmt.getTime() / 1000L; /* one slot per second */
    }
    else if(m instanceof NoitBundlev2) {
      NoitBundlev2 nm = (NoitBundlev2)m;
      slot = nm.getTime() / 1000L; /* one slot per second */
    }
    // Slot 0 covers messages of a type without a timestamp, and times under 1000 ms; these skip
    // the duplicate check.
    if(slot != 0) {
      Hashtable<Long, DupSuppress> dups;
      dups = dups_tls.get();
      DupSuppress suppress = dups.get(slot);
      if (suppress == null) {
	long now = System.nanoTime();
	suppress = new DupSuppress(now);
	dups.put(slot, suppress);
	// Old slots are only swept when a new slot appears, and any slot untouched for more than
	// AGE_OUT_SECONDS is removed then.
	Iterator<Long> iter = dups.keySet().iterator();
	while(iter.hasNext()) {
	  // Drop slots that have not been touched for AGE_OUT_SECONDS.
	  Long siq = iter.next();
          DupSuppress dsup = dups.get(siq);
          long age = dsup.age(now);
	  if(age > 1000000000L * AGE_OUT_SECONDS) {
	    logger.debug("aging out dups[" + siq +"] age (" + age + ")");
	    iter.remove();
	  }
	}
      }
      if(suppress.seen(m.signature())) {
        logger.debug("Suppressing duplicate[" + slot +"] - " + suppress.size());
        dup_cnt++;
        rr_dup.set(dup_cnt);
        Ernie.trace.metricDuplicate(name);
        return true;
      }
    }

    // The counter key is the prefix alone or "source/prefix"; for example, source "a" with prefix
    // "M" gives "a/M".
    String val;
    if (source == null) {
      val = m.getPrefix();
    } else {
      val = source + "/" + m.getPrefix();
    }
    SillyCounter counter;
    // counts is shared by all threads and observers, so the lookup, creation and increment happen
    // together under its lock.
    synchronized(counts) {
      counter = counts.get(val);
      if(counter == null) {
        counter = new SillyCounter();
        counts.put(val, counter);
      }
      counter.cnt++;
    }
    rr.set(val, counter.cnt);
    if(m instanceof NoitMetric) {
      boolean doit = false;
      NoitMetric nm = (NoitMetric)m;
      String module = nm.getCheck_module();
      if(module != null && module.equals("selfcheck")) doit = true;
      if(nm.isNumeric()) {
        // Equation interest is updated for every numeric metric, before any check on whether a
        // rule wants it.
        Equation.updateInterest(UUID.fromString(nm.getUuid()), nm.getName(), nm.getNumeric());
	if(!doit) doit = FaultRulesNumeric.hasRules(nm.getUuid(),nm.getName());
	logger.debug("Observer "+(doit?"allowing":"skipping")+" numeric "+nm.getUuid()+"-"+nm.getName());
	if(doit) Ernie.trace.metricProcess(name, nm.getUuid(), nm.getName());
	else Ernie.trace.metricSkip(name);
        // Returning !doit drops metrics that come neither from selfcheck nor with rules.
        return !doit;
      }
      else if(nm.isText()) {
	if(!doit) doit = FaultRulesText.hasRules(nm.getUuid(),nm.getName());
	logger.debug("Observer "+(doit?"allowing":"skipping")+" text "+nm.getUuid()+"-"+nm.getName());
	if(doit) Ernie.trace.metricProcess(name, nm.getUuid(), nm.getName());
	else Ernie.trace.metricSkip(name);
        return !doit;
      }
    }
    else if(m instanceof NoitMetricNumericTransformed) {
      boolean doit = false;
      NoitMetricNumericTransformed nmt = (NoitMetricNumericTransformed)m;
      String module = nmt.getCheck_module();
      if(module != null && module.equals("selfcheck")) doit = true;
      if(!doit) doit = FaultRulesNumeric.hasRules(nmt.getUuid(),nmt.getName());
      logger.debug("Observer "+(doit?"allowing":"skipping")+" numeric "+nmt.getUuid()+"-"+nmt.getName());
      if(doit) Ernie.trace.metricProcess(name, nmt.getUuid(), nmt.getName());
      else Ernie.trace.metricSkip(name);
      return !doit;
    }
    // Any other message ends here with a skip trace and a return of false; this includes a
    // NoitMetric that is neither numeric nor text.
    Ernie.trace.metricSkip(name);
    return false;
  }
}
