/*
 * Schedules absence timers for incoming metrics and turns expired timers into timeout callbacks,
 * leaving the delays and the timeout handling to subclasses. scheduleAbsence builds one
 * AbsenceItem per delay and puts it in a shared priority queue, replacing any pending item for the
 * same metric and delay. processTimeouts drains every item whose fire time has passed and hands it
 * to processTimeout. formatAlert builds the "sev" alert JSON, records it as the criteria state and
 * enqueues it on the event processor's handler.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.event.NoitMetricGeneric;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import net.fenletra.FastPriorityQueue;
import net.fenletra.Prioritizable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsenceProcessor {
	protected ErnieEventProcessor ep;
	private FastPriorityQueue<AbsenceItem> pq = new FastPriorityQueue<AbsenceItem>();
	/**
	 * Extra milliseconds added to every fire time on top of the delay.
	 */
	private static int buffer = 10000;

	/**
	 * Identity for equals, hashCode and compareTo is uuid, name and delay, so a metric gets at
	 * most one pending item per delay; firetime and metric are not part of it.
	 */
	protected class AbsenceItem implements Comparable, Prioritizable {
		public String uuid;
		public String name;
		public String noit;
		public int delay;
		public long firetime;
		public long insertionTime;
		public NoitMetricGeneric metric;

		public int compareTo(Object o) {
			AbsenceItem a = (AbsenceItem)o;
			int c;
			if((c = uuid.compareTo(a.uuid)) != 0) return c;
			if((c = name.compareTo(a.name)) != 0) return c;
			if(delay < a.delay) return -1;
			if(delay > a.delay) return 1;
			return 0;
		}
		@Override public boolean equals(Object o) {
			if (o == null) return false;
			if (o.getClass() != this.getClass()) return false;
			AbsenceItem a = (AbsenceItem)o;
			if (!uuid.equals(a.uuid)) return false;
			if (!name.equals(a.name)) return false;
			if (delay != a.delay) return false;
			return true;
		}
		@Override public int hashCode() {
			return (uuid + "-" + name).hashCode() + delay;
		}
		/**
		 * Orders by firetime first and breaks ties with compareTo. Identical items return -1
		 * rather than 0, so this never reports two items as equal.
		 */
		public int priorityTo(Object o) {
			AbsenceItem a = (AbsenceItem)o;
			if(firetime < a.firetime) return -1;
			if(firetime > a.firetime) return 1;
			int c;
			if((c = compareTo(o)) == 0) return -1;
			return c;
		}
		public String toString() {
			return String.format("AbsenceItem{%s-%s, %d}", uuid, name, delay);
		}
	};

	public Integer[] getProgenyPriorities(Integer ecid) {
		return getProgenyPriorities(DependencyCache.getProgeny(ecid));
	}

	/**
	 * Returns one previous priority per ancestry entry, with null where the event processor has no
	 * state for that id; an empty input is returned as is.
	 */
	public Integer[] getProgenyPriorities(Integer[] ancestry) {
		if (ancestry.length == 0) return ancestry;
		Integer[] prios = new Integer[ancestry.length];
		for (int i = 0; i < ancestry.length; i++) {
			EventProcessor.EventCriteriaInfo eci = ep.getState(ancestry[i]);
			prios[i] = eci == null ? null : eci.previousPriority;
		}
		return prios;
	}

	/**
	 * Arrays of different lengths never match, and entries before from are never compared.
	 */
	public boolean equalsIntegerArray(Integer[] a, Integer[] b, int from) {
		if (b.length != a.length) return false;
		if (a.length <= from) return true;
		for (int i = from; i < a.length; i++) {
			if ((a[i] == null || b[i] == null || a[i] != Integer.MAX_VALUE || b[i] != Integer.MAX_VALUE) &&
			    ( (a[i] != null && b[i] ==null) || (a[i] == null && b[i] != null) || (a[i] != b[i])))
				return false;
		}
		return true;
	}


	public AbsenceProcessor(ErnieEventProcessor processor) {
		super();
		ep = processor;
	}
	public abstract Set<Integer> getAbsenceDelays(NoitMetricGeneric metric);
	public void scheduleAbsence(NoitMetricGeneric m) {
		// Throw out transformation metrics from evaluation
		if (m instanceof NoitMetricNumericTransformed) return;
		String id = m.getUuid();
		String name = m.getName();
		String noit = m.getNoit();
		for (Integer delay : getAbsenceDelays(m)) {
			AbsenceItem n = new AbsenceItem();
			n.uuid = id;
			n.name = name;
			n.noit = noit;
			n.delay = delay;
			n.insertionTime = (new Date()).getTime();
			// The delay is in seconds and the buffer in milliseconds: a 60-second delay inserted
			// at time t fires at t + 60000 + 10000.
			n.firetime = n.insertionTime + 1000 * n.delay + buffer;
			n.metric = m;
			// Removing the equal pending item first makes each new arrival push its timer back
			// instead of queueing a second one.
			boolean removed = pq.remove(n);
			pq.offer(n);
			Ernie.trace.scheduleAbsence(id, name, delay, n.firetime, removed, noit, m.getClass().getName());
		}
	}
	public AbsenceItem pendingAbsence(long now) {
		AbsenceItem n = pq.peek();
		if(n == null) return null;
		// Only a head whose fire time is strictly before now is removed; otherwise the queue is
		// left untouched.
		if(n.firetime < now) return pq.poll();
		return null;
	}
	public abstract void processTimeout(NoitMetricGeneric metric, int delay, boolean cleared);
	public void processTimeouts() {
		long now = (new Date()).getTime();
		AbsenceItem a;
		while((a = pendingAbsence(now)) != null) {
			// The item is already polled, so a failing timeout is logged and dropped, and draining
			// goes on with the next item.
			try {
				Ernie.trace.processTimeout(a.metric.getUuid(), a.metric.getName(), a.delay);
				processTimeout(a.metric, a.delay, false);
			}
			catch(Exception e) { Ernie.logException(e); }
		}
	}

	protected void formatAlert(int ecid, NoitMetricGeneric m, String noit, String value,
				   int prev_pri, int account_id,
				   FaultRule rule,
				   Integer[] progeny_ecid,  Integer[] progeny_prev_pri,  Integer[] progeny_pri,
				   boolean leavingMaintenance) {
		// No alerts are emitted until fault rule preloading has finished.
		if(!FaultRules.isPreloadFinished()) return;
		JSONObject sev = new JSONObject();
		JSONObject wrap = new JSONObject();
		String id = m.getUuid();
		String name = m.getName();
		HashMap<String, String> event = new HashMap<String, String>();
		int ancestor_priority = Integer.MAX_VALUE;
		int ancestor = 0;
		// The ancestor is the other criteria id with the lowest positive priority: for progeny ids
		// [5,7,9], own id 5 and priorities [1,3,2], id 5 is skipped and id 9 wins with priority 2.
		if (progeny_ecid.length > 0) {
			for (int i = 0; i < progeny_ecid.length; i++) {
				if (progeny_ecid[i] != ecid && progeny_pri.length > i && progeny_pri[i] != null &&
					progeny_pri[i] > 0 && progeny_pri[i] < ancestor_priority) {
					ancestor_priority = progeny_pri[i];
					ancestor = progeny_ecid[i];
				}
			}
		}

		int priority = rule != null ? rule.getPriority() : Integer.MAX_VALUE;
		int ordering = rule != null ? rule.getOrdering() : Integer.MAX_VALUE;
		String leaving_maintenance = leavingMaintenance ? "true" : "false";
		try {
			sev.put("reporter", Ernie.getId());
			sev.put("uuid", id);
			sev.put("self_event_criteria_id", ecid);
			sev.put("self_account_id", account_id);
			sev.put("self_priority", priority);
			sev.put("ordering", ordering);

			sev.put("value", (value != null) ? value : JSONObject.NULL);
			// A previous priority of zero is written as JSON null.
			sev.put("self_priority_prev", (prev_pri != 0) ? prev_pri : JSONObject.NULL);

			sev.put("name", name);
			sev.put("noit", noit);
			sev.put("leaving_maintenance", leaving_maintenance);

			sev.put("ancestor_event_criteria_id", (ancestor > 0) ? ancestor : JSONObject.NULL);
			sev.put("ancestor_priority", (ancestor > 0) ? ancestor_priority : JSONObject.NULL);


			if ( rule != null)
				sev.put("rule", (rule instanceof FaultRulesNumeric.FaultRuleNumeric) ?
					((FaultRulesNumeric.FaultRuleNumeric) rule).toJSON() :
					((FaultRulesText.FaultRuleText) rule).toJSON());
			else {
				// Without a rule, the alert carries a clear rule whose criteria is null.
				sev.put("rule", new JSONObject("{\"rule\":\"clear\", \"criteria\":" + JSONObject.NULL + "}"));
			}
			wrap.put("sev", sev);
			event.put("alert", wrap.toString());
			event.put("routing_key", "sev");
		}
		catch(JSONException je) {
			Ernie.logException(je);
		}
		Ernie.trace.alert(id, name, ordering, priority, prev_pri, leaving_maintenance, event.get("alert"));
		// The alert is stored as this criteria's state before being enqueued.
		ep.setState(ecid, null, null, null, event, null);
		ep.getEventHandler().enqueueEvent(event);
	}
}
