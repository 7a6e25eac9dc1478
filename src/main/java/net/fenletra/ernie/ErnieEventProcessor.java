/*
 * Applies the numeric and text fault rules for one handler slot. The constructor creates the two
 * rule processors and registers them, and itself, with Maintenance under the slot index. Each
 * processEvent overload handles one message type. Rule passes and pulses run under Maintenance's
 * per-index lock, status messages go to a cache, and control ErnieEvents trigger state
 * publication, purges or absence timers. Counter increments are forwarded to the owning handler,
 * which publishes them.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.event.NoitMetric;
import com.omniti.reconnoiter.event.NoitMetricNumeric;
import com.omniti.reconnoiter.event.NoitMetricText;
import com.omniti.reconnoiter.event.NoitStatus;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class ErnieEventProcessor extends EventProcessor {
  static Logger logger = Logger.getLogger(ErnieEventProcessor.class.getName());
  private ErnieEventHandler handler;
  private NumericRuleProcessor nrp;
  private TextRuleProcessor trp;

  public ErnieEventProcessor(ErnieEventHandler handler, int _idx, int _backlog) {
    super(handler, _idx, _backlog);
    this.nrp = new NumericRuleProcessor(this);
    this.trp = new TextRuleProcessor(this);
    Maintenance.setRuleProcessors(this.nrp, this.trp, _idx);
    Maintenance.setEventProcessor(this, _idx);
    this.handler = handler;
  }
  /**
   * The wrapper performs its own work against the handler.
   */
  public void processEvent(RuleManager.RuleManagerWrapper m) { m.handle(handler); }
  /**
   * Plain NoitMetric messages are accepted and ignored.
   */
  public void processEvent(NoitMetric m) { }
  /* fault rules */
  public void processEvent(NoitMetricText m) {
    Ernie.trace.processEvent(m.getClass().getName(), m.getUuid(), m.getName(),
                             m.message);
    // The per-index maintenance lock covers the whole rule pass and is released in finally;
    // exceptions are logged and not rethrown.
    Maintenance.lockMaintenance(getIdx());
    try {
      this.trp.process(m, false);
    } catch (Exception e) { Ernie.logException(e); return; }
    finally {
      Maintenance.unlockMaintenance(getIdx());
    }
  }
  public void processEvent(NoitMetricNumeric m) {
    Ernie.trace.processEvent(m.getClass().getName(), m.getUuid(), m.getName(),
                             String.valueOf(m.getValue()));
    // A selfcheck uptime above 60 marks the broker as seen only if its timestamp is within 30 s of
    // the local clock in either direction; e.g. a value stamped 45,000 ms ago is only logged at
    // debug. The rule pass below runs in both cases.
    if (m.getCheck_name().equals("selfcheck") &&
        m.getName().equals("uptime") && m.getValue() > 60) {
      long time = (new java.util.Date()).getTime();
      long age = Math.abs(time - m.getTime());
      if (age < 30000)
        BrokerState.seen(m.getNoit());
      else
        logger.debug("Ignoring uptime: " + m.getUuid() + " : " + m.getNoit()
                     + " : " + age
                     + " : " + time + " : " + m.getTime()
                     + " : " + m.getValue());
    }
    Maintenance.lockMaintenance(getIdx());
    try {
      this.nrp.process(m, false);
    } catch (Exception e) { Ernie.logException(e); return; }
    finally {
      Maintenance.unlockMaintenance(getIdx());
    }
  }
  public void processEvent(NoitStatus m) { NoitCheckStatusCache.put(m); }
  /**
   * Runs timeouts for both rule kinds, then the maintenance window start, then maintenance, all
   * under the lock; an exception skips the remaining steps for this pulse.
   */
  public void processEvent(net.fenletra.ernie.EventPulse p) {
    Maintenance.lockMaintenance(getIdx());
    try {
      this.nrp.processTimeouts();
      this.trp.processTimeouts();
      Maintenance.processWindowStart(getIdx());
      Maintenance.processMaintenance(getIdx());
    } catch (Exception e) { Ernie.logException(e); return; }
    finally {
      Maintenance.unlockMaintenance(getIdx());
    }
  }
  /**
   * Dispatches on the (event, type) pair, and unmatched pairs are ignored. For lookup and
   * purge_state the data must be a base-10 integer, otherwise NumberFormatException leaves this
   * method. For absence_timer the data is JSON: type "numeric" goes to the numeric processor and
   * any other type to the text processor, and errors are logged.
   */
  public void processEvent(ErnieEvent e) {
    if (e.getEvent().equals("noit_maintenance") &&
        e.getType().equals("remove")) {
      publishKnownState(e.getData());
    } else if (e.getEvent().equals("event_last_known_state") &&
        e.getType().equals("lookup")) {
      publishKnownState(Integer.parseInt(e.getData(), 10));
    } else if (e.getEvent().equals("event_last_known_state") &&
        e.getType().equals("purge")) {
      purgeKnownState();
    } else if (e.getEvent().equals("ruleset_removal") &&
        e.getType().equals("purge_state")) {
      purgeKnownState(Integer.parseInt(e.getData(), 10));
    } else if (e.getEvent().equals("preload") &&
        e.getType().equals("complete")) {
      FaultRules.preloadThreadFinished();
    } else if (e.getEvent().equals("absence_timer") &&
        e.getType().equals("start")) {
      try {
        JSONObject jo = new JSONObject(e.getData());
        if (jo.getString("type").equals("numeric"))
          this.nrp.startAbsence(jo);
        else
          this.trp.startAbsence(jo);
      } catch (Exception exc) { Ernie.logException(exc); }
    }
  }

  public void incrementNumericRulesets() {
    handler.incrementNumericRulesets();
  }
  public void incrementNumericRules() {
    handler.incrementNumericRules();
  }
  public void incrementTextRulesets() {
    handler.incrementTextRulesets();
  }
  public void incrementTextRules() {
    handler.incrementTextRules();
  }
};
