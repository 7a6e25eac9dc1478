/*
 * Abstract per-worker processor: each instance owns a bounded queue of StratconMessages, and
 * runQueue drains it forever, passing each message to the shared ErnieEventHandler with this
 * processor's index so the handler can fan work out across processors. It also keeps a map from
 * event criteria id to the last known state (priorities, noit, last event, maintenance flag,
 * last-seen time). setState and setSeen update that map, and publishKnownState replays stored
 * events back into the handler. delegateHandle lets the handler act on a message and counts it
 * into an optional ResmonResult. Subclasses implement processEvent for each message type.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.StratconMessage;
import com.omniti.reconnoiter.event.NoitMetric;
import com.omniti.reconnoiter.event.NoitMetricNumeric;
import com.omniti.reconnoiter.event.NoitMetricText;
import com.omniti.reconnoiter.event.NoitStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import net.fenletra.ResmonResult;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventProcessor {
    /*
     * Last known state per event criteria id.
     */
    public class EventCriteriaInfo {
        long lastSeen; // System.currentTimeMillis()
        /**
         * Each of these stays null until setState receives a non-null value for it.
         */
        Integer previousPriority;
        Integer [] previousProgenyPriority;
        String noit;
        HashMap<String,String> lastEvent;
        Boolean previousMaintenance;

        EventCriteriaInfo () {
            lastSeen = 0;
        }

        /**
         * Last seen is shown in whole seconds before now, so an entry never marked seen (lastSeen
         * 0) shows the seconds since the epoch.
         */
        public String toHTML() {
            StringBuilder sb;
            String pplist = "";
            String dict = "";
            if (previousProgenyPriority != null &&
                    previousProgenyPriority.length > 0) {
                sb = new StringBuilder();
                int i = 0;
                // The loop stops one short and i outlives it, so the last element is appended
                // without a trailing comma: [3,5,1] becomes "3,5,1".
                for (i = 0; i < previousProgenyPriority.length - 1; i++)
                    sb.append(previousProgenyPriority[i] + ",");
                pplist = sb.toString() + previousProgenyPriority[i];
            }
            if (lastEvent != null) {
                sb = new StringBuilder();
                for (Map.Entry<String,String> entry : lastEvent.entrySet()) {
                    sb.append("<li>" + entry.getKey() + ": " + entry.getValue() + "</li>");
                }
                dict = "<ul>" + sb.toString() + "</ul>";
            }
            return "<ul>"
                    + "<li>last seen: " + (System.currentTimeMillis() - lastSeen)/1000 + "</li>"
                    + "<li>previous priority: " + previousPriority + "</li>"
                    + "<li>previous progeny priority: [" + pplist + "]</li>"
                    + "<li>noit: " + noit + "</li>"
                    + "<li>lastEvent: " + dict + "</li>"
                    + "</ul>";
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject o = new JSONObject();
            // Unlike toHTML, this is the raw millisecond timestamp rather than an age.
            o.put("last_seen", lastSeen);
            o.put("previous_priority", previousPriority);
            o.put("previous_progeny_priority", previousProgenyPriority);
            o.put("noit", noit);
            o.put("previous_maintenance", previousMaintenance);
            o.put("last_event", lastEvent);
            return o;
        }
    }

    private HashMap<Integer,EventCriteriaInfo> known_state;

    /* For posting notifications on tuple removal */
    private ErnieEventHandler eh;

    /* So we can snap out events/s for resmon */
    protected ResmonResult rre;

    /* Our index and queue to allow the ErnieEventHandler to fan-out events. */
    private int idx;
    protected LinkedBlockingQueue<StratconMessage> queue;

    /* thread-local state data counters */
    private long event_handled_num_thread;

    public EventProcessor(ErnieEventHandler handler, int _idx, int backlog) {
        // Keyed by event criteria id; entries are created by setState or setSeen and removed only
        // by purgeKnownState.
        known_state = new HashMap<Integer,EventCriteriaInfo>();
        event_handled_num_thread = 0;
        eh = handler;
        idx = _idx;
        // The queue holds at most backlog messages, so put blocks while it is full.
        queue = new LinkedBlockingQueue<StratconMessage>(backlog);
    }

    public int getIdx() {
        return idx;
    }
    public void publishKnownState(String noit) {
        EventCriteriaInfo eci;
        Iterator<EventCriteriaInfo> ivals = known_state.values().iterator();
        while(ivals.hasNext()) {
            eci = ivals.next();
            // A null noit matches every entry, which is how the no-argument overload publishes
            // everything.
            if(noit == null || noit.equals(eci.noit))
                eh.enqueueEvent(eci.lastEvent);
        }
    }
    public void publishKnownState() { publishKnownState(null); }
    public void publishKnownState(int ecid) {
        EventCriteriaInfo eci = known_state.get(ecid);
        if(eci != null && eci.lastEvent != null)
            eh.enqueueEvent(eci.lastEvent);
    }
    public void purgeKnownState() { known_state.clear(); }
    public void purgeKnownState(int ecid) {
        known_state.remove(new Integer(ecid));
    }
    public ErnieEventHandler getEventHandler() { return eh; }
    public void setResmonResult(ResmonResult _rre) {
        rre = _rre;
    }
    /**
     * Null arguments leave the stored field unchanged, so callers can update any subset of fields;
     * a field can't be cleared back to null this way.
     */
    public void setState (Integer ecid, Integer pri,
            Integer[] ppri, String noit,
            HashMap<String,String> event, Boolean maint) {
        boolean found = false;
        EventCriteriaInfo eci = known_state.get(ecid);
        if (eci != null)
            found = true;
        else
            eci = new EventCriteriaInfo();
        if (pri != null)
            eci.previousPriority = pri;
        if (ppri != null)
            eci.previousProgenyPriority = ppri;
        if (noit != null)
            eci.noit = noit;
        if (event != null)
            eci.lastEvent = event;
        if (maint != null)
            eci.previousMaintenance = maint;
        if (!found)
            known_state.put(ecid, eci);
    }
    /**
     * Creates the entry if needed, so a criteria id can be seen before any state is set for it.
     */
    public void setSeen (Integer ecid, long time) {
        EventCriteriaInfo eci = known_state.get(ecid);
        if (eci == null)
            known_state.put(ecid, eci = new EventCriteriaInfo());
        eci.lastSeen = time;
    }
    public EventCriteriaInfo getState(Integer ecid) {
        return known_state.get(ecid);
    }
    /**
     * Never returns: take blocks until a message arrives, and both interrupts and handler
     * exceptions only skip to the next message.
     */
    public void runQueue() {
        while (true) {
            StratconMessage m = null;
            try {
                m = queue.take();
                eh.realProcessMessage(m, idx);
            }
            catch(InterruptedException e) { continue; }
            catch(Exception e) { continue; }
        }
    }
    /**
     * If interrupted while waiting for room, the message is logged and dropped rather than queued.
     */
    public void put(StratconMessage m) {
        try {
            queue.put(m);
        } catch (InterruptedException e) {
            Ernie.logException(e);
        }
    }

    /* Lets the event handler process the message and counts it for resmon. */
    protected void delegateHandle(StratconMessage m) throws Exception {
        // Messages the handler rejects return early, so they are neither handled nor counted.
        if(eh.stopProcessing(m, null)) {
            Ernie.trace.stopProcessing(m.getPrefix(), m.toString());
            return;
        }
        m.handle(eh);
        // The counter advances only while a ResmonResult is set, and the key is one-based: idx 0
        // reports "events_processed/1".
        if (rre != null)
            rre.set("events_processed/" + (idx + 1), ++event_handled_num_thread);
    }

    public abstract void processEvent(com.omniti.reconnoiter.event.NoitMetric m);
    public abstract void processEvent(com.omniti.reconnoiter.event.NoitMetricText m);
    public abstract void processEvent(com.omniti.reconnoiter.event.NoitMetricNumeric m);
    public abstract void processEvent(com.omniti.reconnoiter.event.NoitStatus m);
    public abstract void processEvent(net.fenletra.ernie.EventPulse m);
    public abstract void processEvent(net.fenletra.ernie.ErnieEvent m);
    public abstract void processEvent(RuleManager.RuleManagerWrapper rmw);
}
