/*
 * Distributes incoming stratcon messages over a pool of event processors, each running its queue
 * on its own thread, and counts the work done. The constructor builds concurrency+1 processors;
 * the last one serves as the fallback. A pulser thread hands every processor an EventPulse once
 * per second, and two emitter threads drain the alert and maintenance queues to RubberDucky under
 * a shared lock. processMessage parses payloads, traces arrivals and sends composite checks to the
 * processor for their account; ErnieEvents are broadcast to every account processor, and all
 * non-composite messages go to the fallback. sendEvent dispatches by message type through the
 * calling thread's processor and updates the "core" counters, while rule counters bumped by
 * processors are published to "faultrules".
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.IEventHandler;
import com.omniti.reconnoiter.MessageHandler;
import com.omniti.reconnoiter.StratconMessage;
import com.omniti.reconnoiter.broker.IMQBroker;
import com.omniti.reconnoiter.broker.IMQMQ;
import com.omniti.reconnoiter.event.NoitBundlev2;
import com.omniti.reconnoiter.event.NoitMetric;
import com.omniti.reconnoiter.event.NoitMetricNumeric;
import com.omniti.reconnoiter.event.NoitMetricText;
import com.omniti.reconnoiter.event.NoitStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import net.fenletra.ResmonResult;

public class ErnieEventHandler implements IEventHandler {
  /**
   * Static, so every handler instance shares them: "core" receives event counts and timings in
   * sendEvent, and "faultrules" receives the rule counters in realProcessMessage.
   */
  private static ResmonResult rre = ErnieResmon.getModule("core");
  private static ResmonResult frre = ErnieResmon.getModule("faultrules");

  /**
   * Observers are consulted by stopProcessing in insertion order; copy-on-write lets that
   * iteration run without alternates_lock while addObserver changes the list.
   */
  private CopyOnWriteArrayList<MessageHandler> alternates;
  /**
   * Number of account-routed processors. It must be positive, since processMessage(int, ...) takes
   * account_id % concurrency.
   */
  private int concurrency;
  private EventProcessor[] procs;
  private EventProcessor fallback;
  private IMQMQ[] mq;
  private AtomicLong events_handled_num;
  private AtomicLong events_handled_microseconds;
  private AtomicLong numeric_rulesets_processed = new AtomicLong();
  private AtomicLong numeric_rules_processed = new AtomicLong();
  private AtomicLong text_rulesets_processed = new AtomicLong();
  private AtomicLong text_rules_processed = new AtomicLong();
  private LinkedBlockingQueue<HashMap<String,String>> sev_events;
  private LinkedBlockingQueue<HashMap<String,String>> maintenance_events;
  /**
   * Serializes RubberDucky.talk between the SevEmitter and MaintenanceEmitter threads, so an alert
   * and a maintenance message are never sent at the same time from here.
   */
  private final ReentrantLock lock = new ReentrantLock();
  private final ReentrantLock alternates_lock = new ReentrantLock();
    
  /**
   * Set by each processor thread in startup; any other thread sees null, which getProcessor
   * returns as is and sendEvent replaces with the fallback.
   */
  private static final ThreadLocal<EventProcessor> myProcessor = new ThreadLocal<EventProcessor>() {
      protected EventProcessor initialValue() { return null; }
    };

  public ErnieEventHandler(IMQMQ mq[], int concurrency, int backlog) {
    this.mq = mq;
    this.alternates = new CopyOnWriteArrayList<MessageHandler>();
    this.events_handled_num = new AtomicLong(0);
    this.events_handled_microseconds = new AtomicLong(0);
    this.concurrency = concurrency;
    // One slot per account processor plus one for the fallback; e.g. concurrency 4 gives
    // procs[0..3] for accounts and procs[4] as fallback.
    this.procs = new EventProcessor[concurrency+1];
    this.sev_events = new LinkedBlockingQueue<HashMap<String,String>>();
    this.maintenance_events = new LinkedBlockingQueue<HashMap<String,String>>();
    for(int i=0;i<concurrency+1;i++) {
      procs[i] = new ErnieEventProcessor(this, i, backlog);
      procs[i].setResmonResult(rre);
      // startup reads procs[idx], so the slot must be filled before its thread is started.
      startup(i);
    }
    // The fallback is the last slot, so it also has its own thread from startup and receives
    // pulses like the others.
    this.fallback = procs[concurrency];
    new Thread("EventPulser") {
      int concurrency;
      EventProcessor procs[];
      EventProcessor fallback;
      public Thread setContext(int c, EventProcessor p[], EventProcessor f) {
        concurrency = c;
        procs = p;
        fallback = f;
        return this;
      }
      public void run() {
        while(true) {
          // A single EventPulse instance is shared by all processors on each tick; the loop never
          // ends, and an interrupted sleep is only logged.
          EventPulse ep = new EventPulse();
          fallback.put(ep);
          for(int i=0;i<concurrency;i++)
            procs[i].put(ep);
          try { Thread.sleep(1000); } catch(java.lang.InterruptedException e) { Ernie.logException(e); }
        }
      }
    }.setContext(concurrency, procs, fallback).start();

    /* Spin up the two special alert threads */
    (new Thread("SevEmitter") {
      // Kept as a field so the catch block can reach the event whose delivery failed.
      HashMap<String,String> event;
      public void run() {
        while (true) {
          try {
            event = ErnieEventHandler.this.sev_events.take();
            ErnieEventHandler.this.lock.lock();
            try {
              RubberDucky.talk(event.get("alert"), event.get("routing_key"));
            } finally {
              ErnieEventHandler.this.lock.unlock();
            }
          }
          catch (Exception e) {
            Ernie.logException(e);
            try {
              // The "retry" marker allows exactly one requeue at the tail of the same queue; an
              // event that fails again is only logged and dropped, and any error while requeuing
              // is swallowed.
              if (!event.containsKey("retry")) {
                event.put("retry", "true");
                enqueueEvent(event);
              }
            }
            catch (Exception e2) {
              // Do nothing.
            }
          }
        }
      }
    }).start();

    (new Thread("MaintenanceEmitter") {
      HashMap<String,String> event;
      public void run() {
        while (true) {
          try {
            event = ErnieEventHandler.this.maintenance_events.take();
            ErnieEventHandler.this.lock.lock();
            try {
              RubberDucky.talk(event.get("maintenance"), event.get("routing_key"));
            } finally {
              ErnieEventHandler.this.lock.unlock();
            }
          }
          catch (Exception e) {
            Ernie.logException(e);
            try {
              // Same one-retry rule as the alert emitter, requeuing through enqueueMaintenance.
              if (!event.containsKey("retry")) {
                event.put("retry", "true");
                enqueueMaintenance(event);
              }
            }
            catch (Exception e2) {
              // Do nothing.
            }
          }
        }
      }
    }).start();

    // BrokerCheck first waits getMaxAge()+1 seconds (a max age of 30 gives 31 s), then calls
    // checkBrokers every 10 s; any exception ends the thread for good.
    if (Ernie.processRules) {
      (new Thread("BrokerCheck") {
        ErnieEventHandler eh;
        public Thread setContext(ErnieEventHandler eh) { this.eh = eh; return this; }
        public void run() {
          try {
            Thread.sleep(1000 * (BrokerState.getMaxAge() + 1));
            while (true) {
              BrokerState.checkBrokers(eh);
              Thread.sleep(1000 * 10); // 10s
            }
          }
          catch (Exception e) { return; }
        }
      }).setContext(this).start();
    }
  }
  /**
   * Thread names are 1-based, so index 0 runs as "EventProcessor-1". The thread-local is set
   * before runQueue, so work done inside that loop resolves to this processor.
   */
  private void startup(int idx) {
    new Thread("EventProcessor-"+(idx+1)) {
      EventProcessor ep;
      public Thread setContext(EventProcessor _ep) { ep = _ep; return this; }
      public void run() { myProcessor.set(ep); myProcessor.get().runQueue(); }
    }.setContext(procs[idx]).start();
  }

	/**
	 * Duplicates are detected with contains, that is by equals; holding alternates_lock makes the
	 * check and the add one step for concurrent callers.
	 */
	public void addObserver(MessageHandler mh) {
		alternates_lock.lock();
		if (!alternates.contains(mh)){
			alternates.add(mh);
			Ernie.log("Adding an observer in ErnieEventHandler: Size " + alternates.size(),"debug");
		} else {
			Ernie.log("Skipping adding an observer in ErnieEventHandler due to duplicate: Size " + alternates.size(),"debug");
		}	
		alternates_lock.unlock();
	}
  public IMQMQ[] getMQs() { return mq; }
  /**
   * No broker is exposed by this handler; callers always receive null.
   */
  public IMQBroker getBroker() { return null; }
  /**
   * An idx of -1 selects the fallback; any other value indexes procs directly. After delegation
   * the four rule counters are copied into "faultrules", so the published figures are current as
   * of the latest message.
   */
  protected void realProcessMessage(StratconMessage m, int idx) throws Exception {
    if(idx == -1) {
      fallback.delegateHandle(m);
    }
    else {
      procs[idx].delegateHandle(m);
    }
    frre.set("numeric_rulesets_processed", numeric_rulesets_processed.get());
    frre.set("numeric_rules_processed", numeric_rules_processed.get());
    frre.set("text_rulesets_processed", text_rulesets_processed.get());
    frre.set("text_rules_processed", text_rules_processed.get());
  }
  public void broadcastMessage(StratconMessage m) throws Exception {
    /* The fallback processor is skipped; the caller hands the message to it directly */
    for(int i=0;i<concurrency;i++) {
      // Only indexes 0 to concurrency-1 are reached.
      procs[i].put(m);
    }
  }
  public void processMessage(int account_id, StratconMessage m) throws Exception {
    // Accounts rejected by Ernie.handleAccount are dropped silently. Otherwise, e.g. with
    // concurrency 4, account 10 goes to procs[2].
    if(!Ernie.handleAccount(account_id)) return;
    procs[account_id % concurrency].put(m);
  }
  public void processMessage(StratconMessage m) throws Exception {
    String name = null;
    int account_id = 0;
    // Each branch only extracts the check name and records an arrival trace with a short type tag;
    // any other message type leaves name null and so skips composite routing.
    if(NoitBundlev2.class.isAssignableFrom(m.getClass())) {
      NoitBundlev2 b = (NoitBundlev2)m; name = b.getCheck_name(); 
      Ernie.trace.metricArrival("B2", b.getUuid(), "-", b.getTime());
    }
    else if(NoitMetric.class.isAssignableFrom(m.getClass())) {
      NoitMetric nm = (NoitMetric)m;
      name = nm.getCheck_name();
      Ernie.trace.metricArrival("NM", nm.getUuid(), nm.getName(), nm.getTime());
    }
    else if(NoitMetricText.class.isAssignableFrom(m.getClass())) {
      NoitMetricText nm = (NoitMetricText)m;
      name = nm.getCheck_name();
      Ernie.trace.metricArrival("NMT", nm.getUuid(), nm.getName(), nm.getTime());
    }
    else if(NoitMetricNumeric.class.isAssignableFrom(m.getClass())) {
      NoitMetricNumeric nm = (NoitMetricNumeric)m;
      name = nm.getCheck_name();
      Ernie.trace.metricArrival("NMN", nm.getUuid(), nm.getName(), nm.getTime());
    }
    else if(NoitStatus.class.isAssignableFrom(m.getClass())) {
      NoitStatus nm = (NoitStatus)m;
      name = nm.getCheck_name();
      Ernie.trace.metricArrival("NS", nm.getUuid(), "-", nm.getTime());
    }

    int eidx;
    // A composite name starts with "c_", has another underscore after index 2, and has "::" after
    // that underscore. E.g. "c_123_cpu::load": the underscore is at 5 and "::" at 9, so account
    // 123 is taken from substring(2,5). A non-numeric account part such as "c_ab_x::y" makes
    // parseInt throw to the caller.
    if(name != null && name.startsWith("c_") && (eidx = name.indexOf("_", 2)) > 0 && name.indexOf("::") > eidx) {
      account_id = Integer.parseInt(name.substring(2, name.indexOf("_", 2)));
      /* Composite checks are routed to the processor for their account. */
      processMessage(account_id, m);
      return;
    } 

    // ErnieEvents reach every account processor here and the fallback below, so each processor
    // sees the event once.
    if(ErnieEvent.class.isAssignableFrom(m.getClass()))
      broadcastMessage(m);
    realProcessMessage(m, -1);
  }
  public long getNumEventsHandled() { return events_handled_num.longValue(); }
  public long getMicrosecondsHandlingEvents() { return events_handled_microseconds.longValue(); }
  /**
   * Every non-null message is attempted even after a failure; only the last exception is rethrown
   * after the loop, and earlier ones are discarded.
   */
  public void processMessage(StratconMessage[] messages) throws Exception { 
    Exception last = null;
    for(StratconMessage m : messages) {
      if(m == null) continue;
      try { 
        processMessage(m);
      }
      catch(Exception e) { last = e; }
    }
    if (last != null) throw last;
  }
  public void processMessage(String payload) throws Exception {
    StratconMessage messages[] = StratconMessage.makeMessages(payload);
    // An unparseable payload is logged as an error and produces no exception.
    if (messages == null) Ernie.log("Can't grok:\n" + payload, "error");
    else processMessage(messages);
  }

  /**
   * Returns true as soon as one observer claims the message, leaving later observers unasked; with
   * no observers it returns false.
   */
  public boolean stopProcessing(StratconMessage m, String source) {
    Iterator<MessageHandler> it = alternates.iterator();
    while (it.hasNext()) {
      MessageHandler mh = it.next();
      if (mh.observe(m, source))
        return true;
    }
    return false;
  }

  public EventProcessor getProcessor() { return myProcessor.get(); }

  public void sendEvent(StratconMessage m) {
    long us;
    long num;
    long ms;
    long start = System.nanoTime();
    EventProcessor proc = myProcessor.get();
    // On a thread that startup did not create, the event runs on the caller's thread through the
    // fallback processor.
    if(proc == null) proc = fallback;

    // The first matching isAssignableFrom branch wins. A message matching none is not processed
    // but is still counted and timed.
    if(NoitMetricNumeric.class.isAssignableFrom(m.getClass()))
      proc.processEvent((NoitMetricNumeric)m);
    else if(NoitMetricText.class.isAssignableFrom(m.getClass()))
      proc.processEvent((NoitMetricText)m);
    else if(NoitStatus.class.isAssignableFrom(m.getClass()))
      proc.processEvent((NoitStatus)m);
    else if(NoitMetric.class.isAssignableFrom(m.getClass()))
      proc.processEvent((NoitMetric)m);
    else if(EventPulse.class.isAssignableFrom(m.getClass()))
      proc.processEvent((EventPulse)m);
    else if(ErnieEvent.class.isAssignableFrom(m.getClass()))
      proc.processEvent((ErnieEvent)m);
    else if(RuleManager.RuleManagerWrapper.class.isAssignableFrom(m.getClass()))
      proc.processEvent((RuleManager.RuleManagerWrapper)m);

    // Elapsed nanoseconds are converted to microseconds by integer division; e.g. 2,500,999 ns
    // counts as 2,500 us.
    us = (System.nanoTime() - start) / 1000L;
    num = events_handled_num.incrementAndGet();
    ms = events_handled_microseconds.addAndGet(us);
    rre.set("events_processed", num);
    rre.set("microseconds_processed", ms);
  }
  public void enqueueEvent(HashMap event) {
    try {
      // The queue is unbounded, so put does not wait for space; any exception drops the event.
      sev_events.put(event);
    }
    catch (Exception e) {
      // Nothing we can do to save this one.
    }
  }
  public void enqueueMaintenance(HashMap event) {
    try {
      maintenance_events.put(event);
    }
    catch (Exception e) {
      // Nothing we can do to save this one.
    }
  }
  /**
   * These counters are bumped by processors through ErnieEventProcessor and read in
   * realProcessMessage.
   */
  public void incrementNumericRulesets() {
    numeric_rulesets_processed.incrementAndGet();
  }
  public void incrementNumericRules() {
    numeric_rules_processed.incrementAndGet();
  }
  public void incrementTextRulesets() {
    text_rulesets_processed.incrementAndGet();
  }
  public void incrementTextRules() {
    text_rules_processed.incrementAndGet();
  }
}
