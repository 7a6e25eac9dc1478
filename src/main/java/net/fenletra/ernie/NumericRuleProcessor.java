/*
 * Checks numeric metric samples and absence timeouts against each metric's numeric fault rule
 * sets, and turns changes in severity into alerts. For every event criteria id in a metric's
 * rules, process picks a rule from a fresh sample, while processTimeout picks the rule whose
 * absence delay just ran out. Both paths then set the criteria's own priority and its progeny
 * priorities, check maintenance, and compare the result with the state held in the shared event
 * processor ep. An alert fires and state is stored only when severity or progeny severity changed,
 * on leaving maintenance, or when no earlier state exists. Both paths call scheduleAbsence, so
 * silence keeps being checked.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.event.NoitMetricGeneric;
import com.omniti.reconnoiter.event.NoitMetricNumeric;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class NumericRuleProcessor extends AbsenceProcessor {

    /**
     * Builds metric objects from JSON; only startAbsence uses it.
     */
    private NumericPreLoader npl = new NumericPreLoader();

    public NumericRuleProcessor(ErnieEventProcessor ep) {
        super(ep);
    }

    @Override
    public Set<Integer> getAbsenceDelays(NoitMetricGeneric m) {
        // The absence delays come from the numeric rules; processTimeoutRules later matches the
        // delay that fired against each rule's absence value.
        return FaultRulesNumeric.getAbsenceDelays(m);
    }

    @Override
    public void processTimeout(NoitMetricGeneric g, int delay, boolean leavingMaintenance) {
        // The cast assumes the timeout was scheduled for a numeric metric; any other subtype
        // throws ClassCastException here.
        NoitMetricNumeric m = (NoitMetricNumeric)g;
        String id = m.getUuid();
        String name = m.getName();
        String target = m.getCheck_target();
        FaultRulesNumeric rules = FaultRulesNumeric.getRules(id, name);
        if (null != rules) {
            HashMap<Integer, LinkedList<FaultRulesNumeric.FaultRuleNumeric>> event_criteria = rules.getRuleSets();
            for(Map.Entry<Integer, LinkedList<FaultRulesNumeric.FaultRuleNumeric>> entry : event_criteria.entrySet()) {
                Integer ecid = entry.getKey();
                EventProcessor.EventCriteriaInfo eci = ep.getState(ecid);
                // Returns the first rule in list order whose absence equals this delay, or null,
                // in which case this criteria id is left untouched.
                FaultRulesNumeric.FaultRuleNumeric rule = processTimeoutRules(delay, entry.getValue());
                Integer[] ancestry = DependencyCache.getProgeny(ecid);
                Integer[] current_ppriority = getProgenyPriorities(ancestry);
                int account_id = -1;
                int check_id = -1;
                ep.incrementNumericRulesets();
                // Integer.MAX_VALUE is the value the maintenance branch treats as "no open alert",
                // so a criteria with no earlier priority starts out as clear.
                int current_priority = (eci != null && eci.previousPriority != null) ? eci.previousPriority : Integer.MAX_VALUE;
                if (null != rule) {

                    // setup absence to continue next period (whether we alert or not, lets keep checking)
                    scheduleAbsence(m);

                    // check if broker is OK
                    if ((eci == null) || (eci.noit == null)) {
                        // With no state or no broker on record, state is seeded with this metric's
                        // broker and read back, so that eci.noit exists for the broker check
                        // below.
                        ep.setState(ecid, null, null, m.getNoit(), null, null);
                        eci = ep.getState(ecid);
                        if (eci == null) {
                            return;  // trouble..
                        }
                    }
                    // Example: rule.absence 300 with a broker connected for 120 seconds gives 300
                    // > 120, so no absence alert fires. The return ends the whole call, so the
                    // remaining criteria ids get no evaluation for this timeout.
                    if (!BrokerState.isStable(eci.noit) || (rule.absence > BrokerState.getConnectionDuration(eci.noit))) {
                        // we dont know state of broker (cant help with that) or, broker just (re-)connected, we dont 
                        // want to fire an absence until after N seconds of being connected.
                        Ernie.trace.processTimoutBrokerCancel(id, name, rule.ordering, eci.noit, BrokerState.isStable(eci.noit), BrokerState.getConnectionDuration(eci.noit));
                        return;
                    }

                    // it should be ok to alert on this.
                    current_priority = rule.getPriority();
                    current_ppriority[0] = rule.getPriority();
                    account_id = rule.getAccount();
                    check_id = rule.getCheck();
                    // Passing the delay and true marks this as the timeout path; process passes -1
                    // and false.
                    if (Maintenance.isInMaintenance(g, account_id, check_id, target, ecid, current_priority, delay, "numeric", true)) {
                        // A clearing alert is sent only when the previous state was outside
                        // maintenance, had an open alert (not MAX_VALUE) and differs from the new
                        // priority. In every case the criteria is then flagged as in maintenance
                        // and skipped.
                        if ((eci != null) && (eci.previousMaintenance != null) &&
                            (eci.previousPriority != null) && !eci.previousMaintenance &&
                            (eci.previousPriority != Integer.MAX_VALUE)) {
                            if (eci.previousPriority != current_priority) {
                                // clear the open alert when entering maintenance
                                current_priority = Integer.MAX_VALUE;
                                current_ppriority[0] = Integer.MAX_VALUE;
                                Ernie.fire("Hey Bert, " + ecid + " (" + m.getUuid()+"-"+m.getName() + ") sev " + eci.previousPriority + " -> sev " + current_priority);
                                formatAlert(ecid, m, eci == null ? null : eci.noit, null, 0, rules.getAccountId(), null, ancestry, new Integer[]{0}, current_ppriority, leavingMaintenance);
                                ep.setState(ecid, current_priority, current_ppriority, m.getNoit(), null, true); // is Maint.
                            }
                        }
                        ep.setState(ecid, null, null, null, null, true); // is Maint.
                        continue;
                    }

                    // check if we changed priority or progeny priority and alert in case we need too
                    if ((eci != null) && (eci.previousPriority != null) && (eci.previousProgenyPriority != null)) {
                        // Alerts when leaving maintenance, when the own priority changed, or when
                        // equalsIntegerArray, given 1, reports that the progeny priorities differ.
                        // Otherwise state is left as it is.
                        if (leavingMaintenance || eci.previousPriority != current_priority || !equalsIntegerArray(eci.previousProgenyPriority, current_ppriority, 1)) {
                            Ernie.fire("Hey Bert, " + ecid + " (" + id+"-"+name + ") sev " + eci.previousPriority + " -> sev " + current_priority);
                            formatAlert(ecid, m, eci.noit, null, eci.previousPriority, rules.getAccountId(), rule, ancestry, eci.previousProgenyPriority, current_ppriority, leavingMaintenance);
                            ep.setState(ecid, current_priority, current_ppriority, eci.noit, null, false); // reset Maint. flag
                        }
                    } 
                    else {
                        // No earlier priority or progeny state, so this is reported as a first
                        // transition, with a previous priority of 0 and previous progeny of {0}.
                        Ernie.fire("Hey Bert, " + ecid + " (" + id+"-"+name + ") sev null -> sev " + current_priority);
                        formatAlert(ecid, m, eci == null ? null : eci.noit, null, 0, rules.getAccountId(), rule, ancestry, new Integer[] { 0 }, current_ppriority, leavingMaintenance);
                        ep.setState(ecid, current_priority, current_ppriority, null, null, false);
                    }
                    // Runs after either branch, so even an unchanged severity clears the
                    // maintenance flag.
                    ep.setState(ecid, null, null, null, null, false);  // reset Maint. flag
                }
            } // FOR
        }
    }

    public void process(NoitMetricNumeric m, boolean leavingMaintenance) {
        // Selfchecks are dropped before any rule lookup, so they never schedule absences or
        // alerts.
        if (m.getCheck_name().equals("selfcheck")) return; // Filter out selfchecks here..
        String target = m.getCheck_target();
        FaultRulesNumeric rules = FaultRulesNumeric.getRules(m.getUuid(), m.getName());

        if (null != rules) {
            // if value == null then we missed a check. If status == good then value should != null
            if (m.getValue() == null) {
                return;
            }

            /*
             * OK. It's time to loop through and find the best criteria rule set for this check.
             * Either it turns out that the check is down (or warning) and we should open an event, or
             *        the check is back up and we shouild clear an event.
             */
            HashMap<Integer, LinkedList<FaultRulesNumeric.FaultRuleNumeric>> event_criteria = rules.getRuleSets();

            // calculate absence trigger (based on truth of m)
            scheduleAbsence(m);
            for(Map.Entry<Integer, LinkedList<FaultRulesNumeric.FaultRuleNumeric>> entry : event_criteria.entrySet()) {
                Integer ecid = entry.getKey();
                EventProcessor.EventCriteriaInfo eci = ep.getState(ecid);
                // Each rule in the set is updated with this sample before one is chosen; a null
                // result means nothing changes for this criteria.
                FaultRulesNumeric.FaultRuleNumeric rule = processRules(rules, m, entry.getValue());
                Integer[] ancestry = DependencyCache.getProgeny(ecid);
                Integer[] current_ppriority = getProgenyPriorities(ancestry);
                // Transformed metrics do not refresh the criteria's last-seen time; only raw
                // samples do.
                if(!(m instanceof NoitMetricNumericTransformed)) 
                    ep.setSeen(ecid, System.currentTimeMillis()); 
                ep.incrementNumericRulesets();
                if (null != rule) {
                    int current_priority = Integer.MAX_VALUE;
                    // process rule
                    current_priority = rule.getPriority();
                    current_ppriority[0] = rule.getPriority();
                    int account_id = rule.getAccount();
                    int check_id = rule.getCheck();
                    Double value = rule.getValue(m);

                    // A transformed metric may act only through CAQL transform rules or rules
                    // whose ordering is FAULT_NONE. Otherwise the return abandons this criteria
                    // and all remaining ones.
                    if(m instanceof NoitMetricNumericTransformed
                       && !rule.isCaqlTransformRule
                       && rule.getOrdering() != FaultRules.FAULT_NONE) {
                        Ernie.trace.processTransformCancel(m.getUuid(), m.getName(), rule.getOrdering());
                        return;
                    }

                    // Makes the value non-null and finite for the alert text, e.g. NaN or null
                    // becomes 0.0 and is rendered as "0.0" by value.toString().
                    if (value == null || Double.isInfinite(value) || Double.isNaN(value)) value = 0.0;
                    // Delay -1 and false mark this as the sample path, as opposed to the timeout
                    // path.
                    if (Maintenance.isInMaintenance(m, account_id, check_id, target, ecid, current_priority, -1, "numeric", false)) {
                        if ((eci != null) && (eci.previousMaintenance != null) &&
                            (eci.previousPriority != null) && !eci.previousMaintenance &&
                            (eci.previousPriority != Integer.MAX_VALUE)) {
                            if (eci.previousPriority != current_priority) {
                                // clear the open alert when entering maintenance
                                current_priority = Integer.MAX_VALUE;
                                current_ppriority[0] = Integer.MAX_VALUE;
                                Ernie.fire("Hey Bert, " + ecid + " (" + m.getUuid()+"-"+m.getName() + ") sev " + eci.previousPriority + " -> sev " + current_priority);
                                formatAlert(ecid, m, eci == null ? null : eci.noit, null, 0, rules.getAccountId(), null, ancestry, new Integer[]{0}, current_ppriority, leavingMaintenance);
                                ep.setState(ecid, current_priority, current_ppriority, m.getNoit(), null, true); // is Maint.
                            }
                        }
                        ep.setState(ecid, null, null, null, null, true); // is Maint.
                        continue;
                    }
                    // else: Not in maintenace and previous maintenance is clear
                    if ((eci != null) && (eci.previousPriority != null) && (eci.previousProgenyPriority != null)) {
                        if (leavingMaintenance || eci.previousPriority != current_priority || !equalsIntegerArray(eci.previousProgenyPriority, current_ppriority, 1)) {
                            Ernie.fire("Hey Bert, " + ecid + " (" + m.getUuid()+"-"+m.getName() + ") sev " + eci.previousPriority + " -> sev " + current_priority);
                            formatAlert(ecid, m, m.getNoit(), value.toString(), eci.previousPriority, rules.getAccountId(), rule, ancestry, eci.previousProgenyPriority, current_ppriority, leavingMaintenance);
                            ep.setState(ecid, current_priority, current_ppriority, m.getNoit(), null, false); // Reset Maint.
                        }
                    } 
                    else {
                        Ernie.fire("Hey Bert, " + ecid + " (" + m.getUuid()+"-"+m.getName() + ") sev null -> sev " + current_priority);
                        formatAlert(ecid, m, m.getNoit(), value.toString(), 0, rules.getAccountId(), rule, ancestry, new Integer[] { 0 }, current_ppriority, leavingMaintenance);

                        /* Only populate the priority and progeny state for this object
                         * once preloading has finished.
                         */
                        if (FaultRules.isPreloadFinished()) {
                            ep.setState(ecid, current_priority, current_ppriority, m.getNoit(), null, false); // reset Maint.
                        }
                    }
                    ep.setState(ecid, null, null, null, null, false);  // reset Maint.
                }
            } // FOR
        }
    }

    /**
     * Counts and updates every rule with the sample, then lets frn.apply choose the matching rule
     * from that same updated list.
     */
    private FaultRulesNumeric.FaultRuleNumeric processRules(FaultRulesNumeric frn, NoitMetricNumeric m, LinkedList<FaultRulesNumeric.FaultRuleNumeric> rules) {
        for (FaultRulesNumeric.FaultRuleNumeric r : rules) {
            ep.incrementNumericRules();
            r.update(m);
        }
        return frn.apply(m, rules);
    }

    /**
     * Example: rules with absence 0, 300, 600 and a delay of 300 return the second rule; a delay
     * of 120 returns null. Rules with absence 0 never match. The counter only rises for rules
     * examined up to the match.
     */
    private FaultRulesNumeric.FaultRuleNumeric processTimeoutRules(int delay, LinkedList<FaultRulesNumeric.FaultRuleNumeric> rules) {
        for (FaultRulesNumeric.FaultRuleNumeric r : rules) {
            ep.incrementNumericRules();
            if (r.absence > 0 && (r.absence == delay)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Builds a numeric metric from the JSON record, named by its "metric_name" key, and schedules
     * its absence check; any failure, such as a missing key, is logged and nothing is scheduled.
     */
    public void startAbsence(JSONObject jo) {
        try {
            NoitMetricNumeric nmn = npl.createMessage(jo, jo.getString("metric_name"));
            scheduleAbsence(nmn);
        } catch (Exception e) {
            Ernie.logException(e);
        }
    }
}
