/*
 * Evaluates text metrics against their FaultRulesText rule sets, one set per event criteria id. It
 * raises an alert whenever the resulting severity, or the priorities of dependent criteria, differ
 * from the state held by the event processor. process handles incoming messages through
 * processRules, and processTimeout handles expired absence delays through processTimeoutRules.
 * Both check maintenance, fire a log line and call formatAlert on a change, then record the new
 * state with ep.setState. last_value remembers each metric's previous message for on-change rules,
 * keyed by uuid and name.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.event.NoitMetricGeneric;
import com.omniti.reconnoiter.event.NoitMetricText;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TextRuleProcessor extends AbsenceProcessor {

  /**
   * Keyed by uuid-name; only written when an on-change rule is reached in processRules.
   */
  private HashMap<String, String> last_value = new HashMap<String, String>();
  /**
   * Built without an event handler; in this class it is used only by startAbsence to turn JSON
   * into messages.
   */
  private TextPreLoader tpl;

  public TextRuleProcessor(ErnieEventProcessor ep) {
    super(ep);
    tpl = new TextPreLoader();
  }
  /// for absence management
  public Set<Integer> getAbsenceDelays(NoitMetricGeneric m) {
    return FaultRulesText.getAbsenceDelays(m);
  }
  public void processTimeout(NoitMetricGeneric g, int delay,
                             boolean leavingMaintenance) {
    NoitMetricText m = (NoitMetricText)g;
    String id = m.getUuid();
    String name = m.getName();
    String target = m.getCheck_target();
    FaultRulesText rules = FaultRulesText.getRules(id, name);
    if(rules == null) return;
    HashMap<Integer, LinkedList<FaultRulesText.FaultRuleText> >  event_criteria = rules.getRuleSets();
    for (Map.Entry<Integer, LinkedList<FaultRulesText.FaultRuleText> > entry : event_criteria.entrySet()) {
      Integer ecid = entry.getKey();
      EventProcessor.EventCriteriaInfo eci = ep.getState(ecid);
      FaultRulesText.FaultRuleText rule =
        processTimeoutRules(delay, entry.getValue());
      // Slot 0 of the progeny priorities is later set to this rule's priority, so it stands for
      // this criteria itself.
      Integer[] ancestry = DependencyCache.getProgeny(ecid);
      Integer[] current_ppriority = getProgenyPriorities(ancestry);
      int account_id = -1;
      int check_id = -1;
      ep.incrementTextRulesets();
      int current_priority = (eci != null && eci.previousPriority != null) ? eci.previousPriority.intValue() : Integer.MAX_VALUE;
      if(rule != null) {
        // A matching absence rule re-arms the absence schedule for this metric before any alert
        // checks.
        scheduleAbsence(m);
        /*
          * Need to check if connected to this specific noit 
          * else we don't want to clear
        */
        if (eci != null && eci.noit != null) {
          // An unstable broker, or an absence window longer than the current broker connection has
          // lasted, returns from the whole method, so later rule sets are not handled for this
          // timeout.
          if (BrokerState.isStable(eci.noit) == false)
            return;
          if (rule.absence > BrokerState.getConnectionDuration(eci.noit))
            return;
        } else {
          /* setstate a null severity to get the noit value */
          ep.setState(ecid, null, null, m.getNoit(), null, null);
          // The state is read again after setState so that eci carries the metric's noit for the
          // broker checks.
          if(((eci = ep.getState(ecid)) == null) || (BrokerState.isStable(eci.noit) == false))
            return;
          if (rule.absence > BrokerState.getConnectionDuration(eci.noit))
            return;
        }
        // From here the matched absence rule decides the severity, replacing the previous-priority
        // default set above.
        current_priority = rule.getPriority();
        current_ppriority[0] = rule.getPriority();
        account_id = rule.getAccount();
        check_id = rule.getCheck();
        /* Alert only when not in maintenance; otherwise record the maintenance transition */
        if (!Maintenance.isInMaintenance(g, account_id, check_id, target,
          ecid, current_priority, delay, "text", true)) {
          // An alert needs a recorded previous severity plus one of: leaving maintenance, a new
          // priority, or progeny priorities that equalsIntegerArray(..., 1) reports as unequal.
          if (eci != null && eci.previousPriority != null && eci.previousProgenyPriority != null) {
            if(leavingMaintenance || (eci.previousPriority != current_priority) ||
              !equalsIntegerArray(eci.previousProgenyPriority, current_ppriority, 1)) {
              Ernie.fire("Hey Bert, " + ecid + " (" + id + "-" +
                        name+ ") sev "+ eci.previousPriority + " -> sev " + current_priority);
              formatAlert(ecid, m, eci.noit, null, eci.previousPriority, rules.getAccountId(), rule,
                          ancestry, eci.previousProgenyPriority, current_ppriority,
                          leavingMaintenance);
              // Stores the new severity so the same severity on the next timeout does not alert
              // again.
              ep.setState(ecid, current_priority, current_ppriority, eci.noit, null, false);
            }
          }
          else { /* no previous severity recorded */
              Ernie.fire("Hey Bert, " + ecid + " (" + id + "-" +
                    name+ ") sev null -> sev " + current_priority);
              formatAlert(ecid, m, (eci == null) ? null : eci.noit, null, 0, rules.getAccountId(),
                                        rule, ancestry, new Integer[]{ 0 },
                                        current_ppriority, leavingMaintenance);
              ep.setState(ecid, current_priority, current_ppriority, null, null, false);
            }
          // Runs after every non-maintenance outcome, whether or not an alert fired.
          ep.setState(ecid, null, null, null, null, false);
        } else {
          // These comparisons unbox previousPriority, so they compare values, not references. Only
          // a move from a real, different severity outside maintenance is reported, as a change to
          // Integer.MAX_VALUE with no rule.
          if (eci != null && eci.previousMaintenance != null &&
              eci.previousPriority != null && !eci.previousMaintenance &&
              eci.previousPriority != Integer.MAX_VALUE && eci.previousPriority != current_priority) {
            /* we transitioned to maintenance */
            current_priority = Integer.MAX_VALUE;
            current_ppriority[0] = Integer.MAX_VALUE;
            Ernie.fire("Hey Bert, " + ecid + " (" + m.getUuid() +
                    "-" + m.getName() + ") sev "+ eci.previousPriority + " -> sev " + Integer.MAX_VALUE);
            formatAlert(ecid, m, (eci == null) ? null : eci.noit, null, 0, rules.getAccountId(), null,
                    ancestry, new Integer[]{ 0 },current_ppriority, leavingMaintenance);
            ep.setState(ecid, current_priority, current_ppriority, m.getNoit(), null, true);
            }
          // Runs after every maintenance outcome, with the maintenance flag true.
          ep.setState(ecid, null, null, null, null, true);
        } 
      } /* !null rule */
    } /* for */
  }
 

  /* Matches an incoming text metric against its rules and alerts on severity changes */
  public void process(NoitMetricText m, boolean leavingMaintenance) {
    // Metrics from checks named selfcheck are never evaluated.
    if (m.getCheck_name().equals("selfcheck"))
      return;
    String target = m.getCheck_target();
    FaultRulesText rules = FaultRulesText.getRules(m.getUuid(), m.getName());
    if(rules == null) return;
    if (m.getMessage() == null) return;
    // Absence scheduling happens before rule matching, so each message with rules and non-null
    // text re-arms the timer, whatever severity it produces.
    HashMap<Integer, LinkedList<FaultRulesText.FaultRuleText> >  event_criteria = rules.getRuleSets();
    /* shunt these out ahead of the rule matching */
    scheduleAbsence(m);
    for (Map.Entry<Integer, LinkedList<FaultRulesText.FaultRuleText> > entry : event_criteria.entrySet()) {
      Integer ecid = entry.getKey();
      EventProcessor.EventCriteriaInfo eci = ep.getState(ecid);
      FaultRulesText.FaultRuleText rule =
        processRules(m, entry.getValue());
      Integer[] ancestry = DependencyCache.getProgeny(ecid);
      Integer[] current_ppriority = getProgenyPriorities(ancestry);
      // Records when each criteria last saw data, even when no rule matches.
      ep.setSeen(ecid, System.currentTimeMillis());
      ep.incrementTextRulesets();
      if(rule != null) {
        int current_priority = Integer.MAX_VALUE;
        int account_id = rule.getAccount();
        int check_id = rule.getCheck();
        current_priority = rule.getPriority();
        current_ppriority[0] = rule.getPriority();
        if (!Maintenance.isInMaintenance(m, account_id, check_id,target, ecid, current_priority, -1,
                                         "text", false)) {
          if (eci != null && eci.previousPriority != null && eci.previousProgenyPriority != null) {
            if(leavingMaintenance || (eci.previousPriority != current_priority) ||
              !equalsIntegerArray(eci.previousProgenyPriority, current_ppriority, 1)) {
              Ernie.fire("Hey Bert, " + ecid + " (" + m.getUuid() + 
                        "-" + m.getName() + ") sev "+eci.previousPriority + " -> sev " +current_priority);
              formatAlert(ecid, m, m.getNoit(), m.getMessage(), eci.previousPriority,
                          rules.getAccountId(), rule, ancestry,
                          eci.previousProgenyPriority,current_ppriority,
                          leavingMaintenance);
              ep.setState(ecid, current_priority, current_ppriority, m.getNoit(), null, false);
            }
          }
          else { /* no previous severity recorded */
              Ernie.fire("Hey Bert, " + ecid + " (" + m.getUuid() + 
                      "-" + m.getName() + ") sev null -> sev " +current_priority);
              formatAlert(ecid, m, m.getNoit(), m.getMessage(), 0, rules.getAccountId(),
                                        rule, ancestry, new Integer[]{ 0 },
                                        current_ppriority, leavingMaintenance);
              // While preload is unfinished, the first severity is alerted but not stored, so a
              // later message still finds no previous severity.
              if (FaultRules.isPreloadFinished())
                ep.setState(ecid, current_priority, current_ppriority, m.getNoit(), null, false);
          }
          ep.setState(ecid, null, null, null, null, false);
        } else {
          // Same maintenance-entry check as in processTimeout.
          if (eci != null && eci.previousMaintenance != null &&
              eci.previousPriority != null && !eci.previousMaintenance &&
              eci.previousPriority != Integer.MAX_VALUE && eci.previousPriority != current_priority) {
            current_priority = Integer.MAX_VALUE;
            current_ppriority[0] = Integer.MAX_VALUE;
            Ernie.fire("Hey Bert, " + ecid + " (" + m.getUuid() + 
                    "-" + m.getName() + ") sev "+eci.previousPriority + " -> sev " +Integer.MAX_VALUE);
            formatAlert(ecid, m, (eci == null) ? null : eci.noit, null, 0, rules.getAccountId(), null,
                    ancestry, new Integer[]{ 0 },current_ppriority, leavingMaintenance);
            ep.setState(ecid, current_priority, current_ppriority, m.getNoit(), null, true);
          }
          ep.setState(ecid, null, null, null, null, true);
        }
      } 
    }
  }

  private FaultRulesText.FaultRuleText
    processRules(NoitMetricText m, LinkedList<FaultRulesText.FaultRuleText> rules) {
    // Checked before any on-change rule updates the map, so the first message for a metric stores
    // its text without firing.
    boolean previous_exists = last_value.containsKey(m.getUuid() + "-" + m.getName());
    String current_value = m.getMessage();
    FaultRulesText.FaultRuleText allClear = null;
    // Every rule in the set gets the current text, whether or not it is evaluated.
    for(FaultRulesText.FaultRuleText r : rules) {
      /* keep current value */
      r.last_value = current_value;
    }
    for(FaultRulesText.FaultRuleText r : rules) {
      ep.incrementTextRules();
      int ordering = r.getOrdering();
      // A rule with ordering Integer.MAX_VALUE is the all-clear; it is returned only when no other
      // rule matches, and the last such rule wins.
      if (ordering == Integer.MAX_VALUE) {
        allClear = r;
      } else {
        // Rules are tried in list order and the first hit returns; exact comparisons ignore case,
        // and patterns match anywhere in the text through find.
        if (r.exact_match !=null && r.exact_match.equalsIgnoreCase(current_value))
          return r;

        else if(r.not_exact_match != null && !r.not_exact_match.equalsIgnoreCase(current_value))
          return r;

        else if (r.match != null && r.match.matcher(current_value).find())
          return r;
          
        else if (r.not_match != null && ! r.not_match.matcher(current_value).find())
          return r;

        else if (r.onChange) {
          // The map is updated here, so a later on-change rule in the same set compares against
          // the current text. For example, previous OK and current ok compare equal and fire
          // nothing, while previous OK and current FAIL returns this rule.
          String compare_value = last_value.get(m.getUuid() + "-" + m.getName());
          last_value.put(m.getUuid() + "-" + m.getName(), current_value);
          if (previous_exists && ((compare_value == null && current_value != null)||
             (compare_value != null && current_value == null) || !compare_value.equalsIgnoreCase(current_value)))
            return r;
        }
      }
    }
    if(allClear != null)
      return allClear;
    return null;
  }
  private FaultRulesText.FaultRuleText
    processTimeoutRules(int delay, LinkedList<FaultRulesText.FaultRuleText> rules) {
    for(FaultRulesText.FaultRuleText r : rules) {
      ep.incrementTextRules();
      // Returns the first rule whose absence equals the expired delay: for delay 300 and absences
      // 0, 300 and 600 it picks the 300 rule, and absence 0 never matches.
      if( r.absence > 0 && r.absence == delay) {
        return r;
      }
    }
      return null;
  }

  /**
   * Builds a message from the JSON, named by its metric_name field, only to start absence
   * tracking; any failure is logged.
   */
  public void startAbsence(JSONObject jo) {
    NoitMetricText nmt;
    try {
      nmt = tpl.createMessage(jo,  jo.getString("metric_name"));
      scheduleAbsence(nmt);
    } catch (Exception e) {
      Ernie.logException(e);
    }
  }
}
