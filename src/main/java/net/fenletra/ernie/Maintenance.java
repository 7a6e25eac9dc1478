package net.fenletra.ernie;

import com.omniti.reconnoiter.StratconConfig;
import com.omniti.reconnoiter.event.NoitMetricGeneric;
import com.omniti.reconnoiter.event.NoitMetricNumeric;
import com.omniti.reconnoiter.event.NoitMetricText;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import net.fenletra.FastPriorityQueue;
import net.fenletra.Prioritizable;
import net.fenletra.WebDBPool;

import org.json.JSONException;
import org.json.JSONObject;

class Maintenance implements Comparable, Prioritizable {
  public int maintenance_id;
  public int account_id;
  public String maintenance_item;
  public String maintenance_type;
  public long start_on;
  public long stop_on;
  public int hash_value;
  public boolean processing;
  public boolean expired;
  public boolean is_active;
  public long short_time;
  private FastPriorityQueue<MaintenanceItem> metric_pq;
  private FastPriorityQueue<MaintenanceItem> seen_pq;
  private static StratconConfig config;
  private static String loadSql;
  private static int concurrency;
  /**
   * Per shard: item string, then priority, then the list of maintenance ids indexed under that
   * priority.
   */
  private static ArrayList<Hashtable<String, Hashtable<Integer, ArrayList<Integer>>>> maintenance_by_metric, maintenance_by_account, maintenance_by_check, maintenance_by_host;
  /**
   * Per shard: maintenance id to window object. The last window constructed with an id wins.
   */
  private static ArrayList<Hashtable<Integer, Maintenance>> maintenance_objects;
  /**
   * maintenance_pq is ordered by stop_on and drives processMaintenance. start_time_pq is ordered
   * by start_on and drives processWindowStart.
   */
  private static ArrayList<FastPriorityQueue<Maintenance>> maintenance_pq;
  private static ArrayList<FastPriorityQueue<MaintenanceByStartTime>> start_time_pq;
  private static ArrayList<TextRuleProcessor> trps;
  private static ArrayList<NumericRuleProcessor> nrps;
  private static ArrayList<ErnieEventProcessor> eps;
  /**
   * One lock per shard. Every lockMaintenance call must be paired with unlockMaintenance.
   */
  private static ArrayList<ReentrantLock> locks;
  /**
   * removeMaintenance(list, ...) clears only these priorities.
   */
  private static int[] priority_array = {1,2,3,4,5};

  /**
   * Identity is uuid plus name only. Type, priority, delay, timeout and metric are ignored by
   * equals, compareTo and hashCode, so remove(n) followed by offer(n) replaces the older entry for
   * the same metric with the newer payload.
   */
  protected class MaintenanceItem implements Comparable, Prioritizable {
    public String uuid;
    public String name;
    public String type;
    public int delay;
    public int priority;
    public boolean timeout;
    public NoitMetricGeneric metric;

    public int compareTo(Object o) {
      MaintenanceItem other = (MaintenanceItem)o;
      int c;
      if((c = uuid.compareTo(other.uuid)) != 0) return c;
      if((c = name.compareTo(other.name)) != 0) return c;
      return 0;
    }

    public boolean equals(Object o) {
      if(o == null) return false;
      if(o.getClass() != this.getClass())
        return false;
      MaintenanceItem other = (MaintenanceItem)o;
      if(!uuid.equals(other.uuid)) return false;
      if(!name.equals(other.name)) return false;
      return true;
    }

    public int hashCode() {
      String result;
      result = uuid + "-" + name;
      return result.hashCode();
    }

    /**
     * Never returns 0. Equal keys resolve as -1.
     */
    public int priorityTo(Object o) {
      MaintenanceItem other = (MaintenanceItem)o;
      int c = this.compareTo(o);
      return (c==0) ? -1 : c;
    }
  }

  /**
   * Queued by start_on, but equals and hashCode use only mid. A fresh object built for the same
   * window therefore equals the queued one even after its start_on has changed.
   */
  protected class MaintenanceByStartTime implements Comparable, Prioritizable {
    public Maintenance m;
    public long start_on;
    public int mid;

    public int compareTo(Object o) {
      MaintenanceByStartTime other = (MaintenanceByStartTime)o;
      if (start_on < other.start_on) return -1;
      if (start_on > other.start_on) return 1;
      return 0;
    }

    public boolean equals(Object o) {
      if(o == null) return false;
      if(o.getClass() != this.getClass()) return false;
      MaintenanceByStartTime other = (MaintenanceByStartTime)o;
      if (mid != other.mid) return false;
      return true;
    }

    public int priorityTo(Object o) {
      MaintenanceByStartTime other = (MaintenanceByStartTime)o;
      int c = this.compareTo(o);
      return (c==0) ? -1 : c;
    }

    public int hashCode() {
      return Integer.toString(mid).hashCode();
    }
  }

  /**
   * Orders by stop_on, then account_id. Two different windows of one account ending in the same
   * second compare as 0 while equals, which uses only maintenance_id, says they differ.
   */
  public int compareTo(Object o) {
    Maintenance other = (Maintenance)o;
    if (stop_on < other.stop_on) return -1;
    if (stop_on > other.stop_on) return 1;
    if (account_id < other.account_id) return -1;
    if (account_id > other.account_id) return 1;
    return 0;
  }

  public boolean equals(Object o) {
    if(o == null) return false;
    if(o.getClass() != this.getClass()) return false;
    Maintenance other = (Maintenance)o;
    if (maintenance_id != other.maintenance_id) return false;
    return true;
  }

  /**
   * Repeats compareTo's stop_on test. A full tie yields -1 instead of 0.
   */
  public int priorityTo(Object o) {
    Maintenance other = (Maintenance)o;
    if (stop_on < other.stop_on) return -1;
    if (stop_on > other.stop_on) return 1;
    int c = this.compareTo(o);
    return (c==0) ? -1 : c;
  }

  public Maintenance() {
  }

  /**
   * Registers the window in the static tables of shard account % concurrency. initialize must run
   * first: before it, concurrency is 0 and the modulo throws ArithmeticException. Callers
   * construct once per priority, and each call replaces the previous object for the same id.
   */
  public Maintenance(int mid, int account, String type, String item, int pri, int start, int stop) {
    long epoch = System.currentTimeMillis() / 1000L;
    try {
      this.account_id = account;
      this.maintenance_item = item;
      this.maintenance_type = type;
      this.maintenance_id = mid;
      this.start_on = start;
      this.stop_on = stop;
      this.hash_value = this.account_id % concurrency;
      this.processing = false;
      this.expired = false;
      this.is_active = false;
      this.short_time = 0L;
      this.metric_pq = new FastPriorityQueue<MaintenanceItem>();
    
      //Maintenance window expired during downtime, leaving us with 5 minutes to take
      //care of metrics that came in too late to be muted
      if (epoch > this.stop_on) {
        Ernie.log("ERROR: Window left maintenance while system was down - looking for new metrics for next five minutes", "error");
        this.expired = true;
        // For example, epoch 1000 with a stored stop 900 gives stop_on 1315, so the window lingers
        // as expired for 315 seconds.
        this.stop_on = epoch + 315L;
        this.seen_pq = new FastPriorityQueue<MaintenanceItem>();
      }

      //Maintenance window came back, but there's less than 5 minutes left. We still need to expire
      //metrics that we don't see.
      else if ((this.stop_on - epoch) < 299L) {
        Ernie.log("ERROR: Maintenance window came back with less than five minutes of time", "error");
        // Stretches the window so its final end lands 315 seconds after now. For example, stop_on
        // - epoch = 120 gives short_time 195, and processMaintenance later sets stop_on + 195 =
        // epoch + 315.
        this.short_time = 315L - (this.stop_on - epoch);
        this.seen_pq = new FastPriorityQueue<MaintenanceItem>();
      }

      //Sanity check to ensure the stop_on time is greater than the start_on time...
      if (this.stop_on < this.start_on) {
        Ernie.log("Error: Setting stop time to earlier than start time for maintenance id " + mid + " in constructor: Setting both times to now", "error");
        this.stop_on = this.start_on = epoch;
      }

      //The logic here is that it probably doesn't hurt to check if there's anything waiting to expire
      //as well as start. This way there's no need to keep an eye on post/pre - we'll set the appropriate
      //flag and just send the appropriate message at the appropriate time. The worst thing that can happen
      //is that there's a maintenance window that immediately begins and ends, and we don't produce an alert
      //for that.
      if (epoch >= this.start_on) {
        // Windows that start later are switched on by processWindowStart.
        this.is_active = true;
      }

      Hashtable<Integer, ArrayList<Integer>> priority_list = new Hashtable<Integer, ArrayList<Integer>>();
      ArrayList<Integer> al = new ArrayList<Integer>();
      Hashtable<String, Hashtable<Integer, ArrayList<Integer>>> temp_ht;

      if (type.equals("metric")) {
        temp_ht = maintenance_by_metric.get(this.hash_value);
      }
      else if (type.equals("account")) {
        temp_ht = maintenance_by_account.get(this.hash_value);
      }
      else if (type.equals("check")) {
        temp_ht = maintenance_by_check.get(this.hash_value);
      }
      else if (type.equals("host")) {
        temp_ht = maintenance_by_host.get(this.hash_value);
      }
      else {
        Ernie.log("Error: Unknown type specfied in Maintenance constructor (" + type + ")", "error");
        // With an unknown type, the object is left out of every table and queue.
        return;
      }

      if (temp_ht.containsKey(this.maintenance_item)) {
        priority_list = temp_ht.get(this.maintenance_item);
      }

      if (priority_list.containsKey(pri)) {
        al = priority_list.get(pri);
      }

      al.add(this.maintenance_id);
      priority_list.put(pri, al);
      temp_ht.put(this.maintenance_item, priority_list);

      // A window with this id may already be registered. Its entries leave both queues first, so
      // each queue holds at most one entry per id. Metrics queued on the replaced object are not
      // carried over.
      Maintenance temp = maintenance_objects.get(this.hash_value).get(this.maintenance_id);
      if(temp != null) {
        Maintenance.MaintenanceByStartTime byStart = this.getNewMaintenanceByStartTimeObject(temp);
        start_time_pq.get(this.hash_value).remove(byStart);
        maintenance_pq.get(this.hash_value).remove(temp);
      }
      maintenance_objects.get(this.hash_value).put(maintenance_id, this);
      maintenance_pq.get(this.hash_value).offer(this);
      start_time_pq.get(this.hash_value).offer(this.getNewMaintenanceByStartTimeObject(this));
    }
    catch(NullPointerException npe) {
      Ernie.logException("could not create Maintenance", npe);
    }
  }

  public String toString() {
    String toReturn = "\n";
    toReturn += "  Maintenance ID: " + maintenance_id + "\n";
    toReturn += "      Account ID: " + account_id + "\n";
    toReturn += "Maintenance Type: " + maintenance_type + "\n";
    toReturn += "Maintenance Item: " + maintenance_item + "\n";
    toReturn += "      Start Time: " + start_on + "\n";
    toReturn += "       Stop Time: " + stop_on + "\n";
    toReturn += "Currently Active: " + is_active + "\n";
    toReturn += "         Expired: " + expired + "\n";
    toReturn += "      Processing: " + processing + "\n";
    return toReturn;
  }

  /**
   * Runs the configured statement with maintenance_id as its only parameter. Failures are logged
   * and not rethrown.
   */
  private void deactivateMaintenance() {
    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      conn = WebDBPool.getConnection();
      conn.setAutoCommit(false);
      stmt = conn.prepareStatement(config.getIepParameter("fenletra/editdb", "deactivatemaintenance"));
      stmt.setInt(1, this.maintenance_id);
      stmt.executeUpdate();
      conn.commit();
    }
    catch(Exception e) {
      Ernie.logException("could not deactivateMaintenance", e);
    }
    finally {
      try {if (conn != null) { conn.close(); }} catch(Exception e) {}
      try {if (stmt != null) { stmt.close(); }} catch(Exception e) {}
    }
  }

  /**
   * Same pattern as deactivateMaintenance, but with the delete statement.
   */
  private void deleteMaintenance() {
    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      conn = WebDBPool.getConnection();
      conn.setAutoCommit(false);
      stmt = conn.prepareStatement(config.getIepParameter("fenletra/editdb", "deletemaintenance"));
      stmt.setInt(1, this.maintenance_id);
      stmt.executeUpdate();
      conn.commit();
    }
    catch(Exception e) {
      Ernie.logException("could not deleteMaintenance", e);
    }
    finally {
      try {if (conn != null) { conn.close(); }} catch(Exception e) {}
      try {if (stmt != null) { stmt.close(); }} catch(Exception e) {}
    }
  }

  /**
   * Drains metric_pq completely. Each item goes to this shard's rule processor with the
   * maintenance flag true, and timeout items also pass their delay. An item whose processor is not
   * registered is dropped.
   */
  @SuppressWarnings("unchecked")
  private void processMetrics(int queue) {
    NumericRuleProcessor nrp = nrps.get(queue);
    TextRuleProcessor trp = trps.get(queue);
    MaintenanceItem mi;
    while((mi = this.metric_pq.poll()) != null) {
      if(!mi.timeout) {
        if(mi.type == "text" && trp != null) {
          trp.process((NoitMetricText)mi.metric, true);
        }
        else if(mi.type == "numeric" && nrp != null) {
          nrp.process((NoitMetricNumeric)mi.metric, true);
        }
      }
      else { //mi.timeout == true
        if(mi.type == "text" && trp != null) {
          trp.processTimeout((NoitMetricText)mi.metric, mi.delay, true);
        }
        else if(mi.type == "numeric" && nrp != null) {
          nrp.processTimeout((NoitMetricNumeric)mi.metric, mi.delay, true);
        }
      }
    }
  }

  /**
   * remove followed by offer keeps one entry per uuid and name, with the latest payload. seen_pq
   * exists only when short_time > 0 or the window is expired.
   */
  public void scheduleMaintenance(NoitMetricGeneric m, int account, String type, int priority, int delay, boolean timeout) {

    int queue;

    MaintenanceItem n = this.getNewMaintenanceItem(m, type, priority, delay, timeout);

    //We're currently in maintenance: Just file the item away in the queue
    if (!this.expired) {
      this.metric_pq.remove(n);
      this.metric_pq.offer(n);
      if(this.short_time > 0) {
        this.seen_pq.remove(n);
        this.seen_pq.offer(n);
      }
    }
    else {
      //We're out of maintenance: Process the metric right away if we haven't seen it
      //before.
      queue = getAccountHash(this.account_id);
      // Once the window is expired, only the first sighting of a metric is processed, immediately.
      // Later sightings are ignored here.
      if(!(this.seen_pq.contains(n))) {
        this.metric_pq.remove(n);
        this.metric_pq.offer(n);
        this.seen_pq.offer(n);
        this.processing=true;
        this.processMetrics(queue);
        this.processing=false;
      }
    }
  }

  public MaintenanceItem getNewMaintenanceItem(NoitMetricGeneric m, String type, int priority, int delay, boolean timeout) {
    String id = m.getUuid();
    String name = m.getName();
    MaintenanceItem n = new MaintenanceItem();
    n.uuid = id;
    n.name = name;
    n.type = type;
    n.metric = m;
    n.priority = priority;
    n.delay = delay;
    n.timeout = timeout;
    return n;
  }

  public MaintenanceByStartTime getNewMaintenanceByStartTimeObject(Maintenance m) {
    MaintenanceByStartTime n = new MaintenanceByStartTime();
    n.start_on = m.start_on;
    n.mid = m.maintenance_id;
    n.m = m;
    return n;
  }
  
  //Called for each matching window found by the static isInMaintenance(). Decides whether this
  //window holds the metric back, schedules it if so, and returns false if the metric should be handled
  //normally.
  public boolean isInMaintenance(NoitMetricGeneric g, int account, String type, int priority, int delay, boolean timeout) {
    long epoch = System.currentTimeMillis() / 1000L;

    //Sanity check. Should never be different, but you never know...
    if (account == this.account_id) {
      //Get a new generic item for priority queue comparison
      MaintenanceItem n = this.getNewMaintenanceItem(g, type, priority, delay, timeout);

      //If we're processing, we might need to process this event, but it certainly shouldn't be written.
      //Return false to let processMetrics() hand it to the rule processors with the maintenance flag set.
      if (processing) {
        return false;
      }
      //This window has expired, so we need to either not write metrics that we've seen or tell the user to reduce
      //the amount of metrics they send us.
      else if (this.expired) {
        if (this.seen_pq.contains(n)) {
          return false;
        }
        else {
          this.scheduleMaintenance(g, account, type, priority, delay, timeout);
          return true;
        }
      }
      //This maintenance window contains a pointer to the metric we're looking for. Schedule it
      //and let it roll on.
      if (this.metric_pq.contains(n)) {
        this.scheduleMaintenance(g, account, type, priority, delay, timeout);
        return true;
      }
      //The maintenance window we've found is either active (stop 0), or has a stop time and 
      //is waiting to expire. This test accounts for that, shooting down the common case first.
      else if (this.start_on <= epoch) {
        if ( (0 == this.stop_on) || (this.stop_on > epoch) ) {
          this.scheduleMaintenance(g, account, type, priority, delay, timeout);
          return true;
        }
        else if (this.stop_on <= epoch) {
          //This should never happen. Log an error and return false.
          Ernie.log("Weird case: We're detecting that the maintenance window has expired in a place that it should never reach", "error");
          return false;
        }
      }
    }

    // Also reached for a foreign account and for a window whose start is still in the future.
    return false;
  }

  /**
   * Returns the ascending priorities under which m's id is indexed. The result is empty for an
   * unknown type or item.
   */
  private ArrayList getPriorityList(Maintenance m) {
    Hashtable<Integer, ArrayList<Integer>> priority_list = new Hashtable<Integer, ArrayList<Integer>>();
    ArrayList priorities = new ArrayList();
    Hashtable<String, Hashtable<Integer, ArrayList<Integer>>> temp_ht;

    if (m.maintenance_type.equals("metric")) {
      temp_ht = maintenance_by_metric.get(m.hash_value);
    }
    else if (m.maintenance_type.equals("check")) {
      temp_ht = maintenance_by_check.get(m.hash_value);
    }
    else if (m.maintenance_type.equals("account")) {
      temp_ht = maintenance_by_account.get(m.hash_value);
    }
    else if (m.maintenance_type.equals("host")) {
      temp_ht = maintenance_by_host.get(m.hash_value);
    }
    else {
      Ernie.log("bad maintenance type for " + m.maintenance_id + " - " + m.maintenance_type, "error");
      return priorities;
    }

    if (temp_ht.containsKey(m.maintenance_item)) {
      priority_list = temp_ht.get(m.maintenance_item);

      Enumeration<Integer> keys = priority_list.keys();
      while (keys.hasMoreElements()) {
        Integer key = keys.nextElement();
        try {
          if(priority_list.get(key).contains(m.maintenance_id)) {
            priorities.add(key);
          }
        }
        catch(Exception e) {
          Ernie.logException("Error in priority: " + key, e);
        }
      }

      Collections.sort(priorities);
    }
    else {
      Ernie.log("bad maintenance item for " + m.maintenance_id + ", " + m.maintenance_type + " - " + 
                m.maintenance_item, "error");
      return priorities;
    }

    return priorities;
  }

  /**
   * Fills the event from this object's fields and takes only the priority list from m. Every
   * caller passes m == this.
   */
  private void formatMaintenance(Maintenance m, String status) {
    JSONObject maint = new JSONObject();
    JSONObject wrap = new JSONObject();
    HashMap<String, String> event = new HashMap<String, String>();
    ErnieEventProcessor ep = eps.get(this.hash_value);
    ArrayList priorities = this.getPriorityList(m);

    // When no event processor is registered for this shard, nothing is sent.
    if(ep == null) {
      return;
    }

    try {
      maint.put("maintenance_id", this.maintenance_id);
      maint.put("account_id", this.account_id);
      maint.put("state", status);
      maint.put("maintenance_type", this.maintenance_type);
      maint.put("maintenance_item", this.maintenance_item);
      maint.put("start_on", this.start_on);
      maint.put("stop_on", this.stop_on);
      maint.put("priorities", priorities);

      wrap.put("maintenance", maint);
      event.put("maintenance", wrap.toString());
      event.put("routing_key", "maintenance");
    }
    catch(JSONException je) {
      Ernie.logException(je);
    }

    // This is reached even after a JSONException, with whatever fields were already set.
    ep.getEventHandler().enqueueMaintenance(event);
  }

  /**
   * Only the first processor registered for an index is kept.
   */
  public static void setEventProcessor(ErnieEventProcessor proc, int idx) {
    if(eps.get(idx) == null)
      eps.set(idx, proc);
  }

  /**
   * Rule processors are overwritten on every call.
   */
  public static void setRuleProcessors(NumericRuleProcessor nrp, TextRuleProcessor trp, int idx) {
    nrps.set(idx, nrp);
    trps.set(idx, trp);
  }

  /**
   * For example, concurrency 11 and account 25 give shard 3.
   */
  private static int getAccountHash(int account) {
    return account % concurrency;
  }

  public static void lockMaintenance(int idx) {
    locks.get(idx).lock();
  }

  public static void unlockMaintenance(int idx) {
    locks.get(idx).unlock();
  }

  /**
   * Pops the head only when stop_on is strictly less than now, so a window ending exactly at now
   * waits for a later pass.
   */
  private static Maintenance pendingMaintenance(long now, int queue) {
    Maintenance m = maintenance_pq.get(queue).peek();
    if (m == null) {
      return null;
    }
    else if(m.stop_on < now) {
      return maintenance_pq.get(queue).poll();
    }
    else {
      return null;
    }
  }

  /**
   * now is read once, and the loop drains every window that ended before it. The ending event goes
   * out before the held metrics are replayed. processing stays true during the replay, so metrics
   * re-entering isInMaintenance are not queued again.
   */
  public static void processMaintenance(int queue) {
    long now = new Date().getTime() / 1000L;

    while(true) {
      Maintenance m = pendingMaintenance(now, queue);
      if(m == null) {
        break;
      }

      //Send the ending event, unless this is a short window that is about to be extended.
      if ((m.short_time == 0) && (m.start_on != 0)) {
        m.formatMaintenance(m, "ending");
      }
      m.processing = true;
      m.processMetrics(queue);
      m.processing = false;
      m.is_active = false;

      //This means that we had less than 5 minutes of a maintenance window left, so extend it once
      //by short_time and mark it expired, to make sure we expire any metrics that were never seen.
      //short_time is set to zero so we know we've been here.
      if(m.short_time > 0) {
        // Because now stays fixed for the whole loop, the re-offered window has stop_on >= now and
        // is not popped again in this pass.
        m.stop_on += m.short_time;
        m.short_time = 0L;
        m.expired = true;
        maintenance_pq.get(m.hash_value).offer(m);
      }
      else {
        //Mark this maintenance window as expired in the database
        m.deactivateMaintenance();
        //Remove the maintenance window entirely
        removeMaintenanceWindow(m.maintenance_id, m.hash_value);
      }
    }
  }

  private static MaintenanceByStartTime pendingWindowStart(long now, int queue) {
    MaintenanceByStartTime m = start_time_pq.get(queue).peek();
    if (m == null) {
      return null;
    }
    else if(m.start_on <= now) {
      return start_time_pq.get(queue).poll();
    }
    else {
      return null;
    }
  }

  /**
   * Each start entry is popped once and not re-queued.
   */
  public static void processWindowStart(int queue) {
    long now = new Date().getTime() / 1000L;

    while(true) {
      MaintenanceByStartTime m = pendingWindowStart(now, queue);
      if(m == null) {
        break;
      }
      m.m.is_active = true;
      if (m.m.start_on != 0) {
        m.m.formatMaintenance(m.m, "starting");
      }
    }
  }

  /**
   * Iterates over a toArray snapshot of the account's shard queue. Every window of this account
   * not listed in maintenance_mids drops this metric (matched by uuid and name) from its
   * metric_pq, so that window will not replay it on ending.
   */
  public static void clearMaintenance(NoitMetricGeneric g, int account_id, int check_id, String target, int ecid, int pri, int delay, String type, boolean timeout, ArrayList<Integer> maintenance_mids) {
    int account_hash = Maintenance.getAccountHash(account_id);

    Object[] maints = maintenance_pq.get(account_hash).toArray();
    for (Object o : maints) {
      Maintenance m = (Maintenance)o;
      if(m.account_id == account_id && !(maintenance_mids.contains(m.maintenance_id))) {
        Maintenance.MaintenanceItem n = m.getNewMaintenanceItem(g, type, pri, delay, timeout);
        m.metric_pq.remove(n);
      }
    }
  }

  //static because we need to check many hashes for this one metric
  public static boolean isInMaintenance(NoitMetricGeneric g, int account_id, int check_id, String target, int ecid, int pri, int delay, String type, boolean timeout) {
    boolean toReturn = false;
    int account_hash = getAccountHash(account_id);
    Integer[] integers;
    ArrayList<Integer> maintenance_mids = new ArrayList<Integer>();

    //Get list of all matching maintenance ids
    ArrayList<ArrayList<Integer>> mid_lists = getMaintenanceIds(account_id, check_id, target, ecid, pri);
    for (ArrayList<Integer> al : mid_lists) {
      if (!al.isEmpty()) {
        // Works on an array snapshot of the stored list.
        integers = al.toArray(new Integer[al.size()]);
        for (int mid: integers) {
          Maintenance m = maintenance_objects.get(account_hash).get(mid);
          if (m != null) {
            if (m.isInMaintenance(g, account_id, type, pri, delay, timeout)) {
              toReturn = true;
              //There may be a case where more than one hash contains the same maintenance window. To ensure
              //we don't clear this window from our priority queue, check the maintenance_mids array now. If
              //we find the item, remove it and add it back in (in case there's a different priority in there
              //that we're testing for in clearMaintenance()). Otherwise, just add the elemenet.
              if (maintenance_mids.contains(mid)) {
                // Integer.valueOf makes this remove the value mid. remove(int) would treat mid as
                // a list index instead.
                maintenance_mids.remove(Integer.valueOf(mid));
              }
              maintenance_mids.add(mid);
            }
          }
        }
      }
    }

    //clearMaintenance removes this metric from the account's windows that no longer match it
    clearMaintenance(g, account_id, check_id, target, ecid, pri, delay, type, timeout, maintenance_mids);
    return toReturn;
  }

  /**
   * The lists come back in the order metric (keyed by ecid), account, check, host (keyed by
   * target). Hashtable rejects a null key, so a null target throws NullPointerException inside
   * getMaintenanceList, which logs it and returns an empty list.
   */
  private static ArrayList<ArrayList<Integer>> getMaintenanceIds(int account_id, int check_id, String target, int ecid, int pri) {
    int account_hash = getAccountHash(account_id);
    ArrayList<ArrayList<Integer>> toReturn = new ArrayList<ArrayList<Integer>>();
    toReturn.add(getMaintenanceList(maintenance_by_metric.get(account_hash), Integer.toString(ecid), pri));
    toReturn.add(getMaintenanceList(maintenance_by_account.get(account_hash), Integer.toString(account_id), pri));
    toReturn.add(getMaintenanceList(maintenance_by_check.get(account_hash), Integer.toString(check_id), pri));
    toReturn.add(getMaintenanceList(maintenance_by_host.get(account_hash), target, pri));
    return toReturn;
  }

  /**
   * When present, returns the list stored in the index itself, not a copy. Otherwise returns a new
   * empty list.
   */
  private static ArrayList<Integer> getMaintenanceList(Hashtable<String, Hashtable<Integer, ArrayList<Integer>>> list, String toCheck, int pri) {
    Hashtable<Integer, ArrayList<Integer>> ht = new Hashtable<Integer, ArrayList<Integer>>();
    ArrayList<Integer> al = new ArrayList<Integer>();

    try {
      if (list.containsKey(toCheck)) {
        ht = list.get(toCheck);
        if (ht.containsKey(pri)) {
          al = ht.get(pri);
        }
      }
    }
    catch(NullPointerException npe) {
      Ernie.logException("could not getMaintenanceList", npe);
    }

    return al;
  }

  private static Maintenance getMaintenance(int account, int mid) {
    Maintenance m = null;
    int account_hash = getAccountHash(account);

    try {
      m = maintenance_objects.get(account_hash).get(mid);
    }
    catch(NullPointerException npe) {
      Ernie.logException("could not getMaintenance", npe);
    } 
    return m;
  }

  /**
   * The argument order flips here: this takes (mid, hash) but removeMaintenance takes
   * (account_hash, mid).
   */
  private static void removeMaintenanceWindow(int mid, int hash) {
    removeMaintenance(hash, mid);
  }

  /**
   * Removes the id from its type's index and from maintenance_objects.
   */
  public static void removeMaintenance(int account_hash, int mid) {
    try {
      Maintenance m = maintenance_objects.get(account_hash).get(mid);
      if (m != null) {
        if (m.maintenance_type.equals("account")) {
          removeMaintenance(maintenance_by_account.get(account_hash), account_hash, m.maintenance_item, m.maintenance_id);
        }
        else if (m.maintenance_type.equals("metric")) {
          removeMaintenance(maintenance_by_metric.get(account_hash), account_hash, m.maintenance_item, m.maintenance_id);
        }
        else if (m.maintenance_type.equals("host")) {
          removeMaintenance(maintenance_by_host.get(account_hash), account_hash, m.maintenance_item, m.maintenance_id);
        }
        else if (m.maintenance_type.equals("check")) {
          removeMaintenance(maintenance_by_check.get(account_hash), account_hash, m.maintenance_item, m.maintenance_id);
        }
        maintenance_objects.get(account_hash).remove(mid);
      }
    }
    catch(NullPointerException npe) {
      Ernie.logException("could not removeMaintenance", npe);
    }
  }

  /**
   * Empty priority lists are dropped, and then the item itself once no priorities remain, so later
   * lookups find nothing.
   */
  private static void removeMaintenance(Hashtable<String, Hashtable<Integer, ArrayList<Integer>>> list, int account_hash, String item, int mid) {
    try {
      Hashtable<Integer, ArrayList<Integer>> ht = new Hashtable<Integer, ArrayList<Integer>>();
      ArrayList<Integer> al = new ArrayList<Integer>();

      if (list.containsKey(item)) {
        ht = list.get(item);

        for (int i = 0; i < priority_array.length; i++) {
          int pri = priority_array[i];
          if (ht.containsKey(pri)) {
            al = ht.get(pri);
            if (al.contains(mid)) {
              // Boxing selects remove(Object), so mid is removed by value and not by position.
              al.remove(Integer.valueOf(mid));
            }

            if (al.isEmpty()) {
              ht.remove(pri);
            }
          }
        }

        if (ht.isEmpty()) {
          list.remove(item);
        }
        else {
          list.put(item, ht);
        }
      }
    }
    catch(NullPointerException npe) {
      Ernie.logException("could not removeMaintenance", npe);
    }
  }

  @SuppressWarnings("unchecked")
  public static void updatePriorityList(Maintenance m, int account_hash, String maintenance_type, String maintenance_item, ArrayList<Integer> priorities) {
    Hashtable<Integer, ArrayList<Integer>> priority_list = new Hashtable<Integer, ArrayList<Integer>>();
    ArrayList<Integer> al = new ArrayList<Integer>();
    Hashtable<String, Hashtable<Integer, ArrayList<Integer>>> temp_ht;

    if (maintenance_type.equals("metric")) {
      temp_ht = maintenance_by_metric.get(account_hash);
    }
    else if (maintenance_type.equals("account")) {
      temp_ht = maintenance_by_account.get(account_hash);
    }
    else if (maintenance_type.equals("check")) {
      temp_ht = maintenance_by_check.get(account_hash);
    }
    else if (maintenance_type.equals("host")) {
      temp_ht = maintenance_by_host.get(account_hash);
    }
    else {
      Ernie.log("Error: Unknown type specfied in updatePriorityList (" + maintenance_type + ")", "error");
      return;
    }

    //A window moved to another item or type leaves its old index and is filed under the new one
    if (!maintenance_type.equals(m.maintenance_type) || !maintenance_item.equals(m.maintenance_item)) {
      removeMaintenance(account_hash, m.maintenance_id);
      maintenance_objects.get(account_hash).put(m.maintenance_id, m);
      m.maintenance_type = maintenance_type;
      m.maintenance_item = maintenance_item;
    }

    if (temp_ht.containsKey(maintenance_item)) {
      priority_list = temp_ht.get(maintenance_item);
    }

    //Take this window out of every priority, dropping priorities that end up empty
    Enumeration priority_keys = priority_list.keys();
    while (priority_keys.hasMoreElements()) {
      Object key = priority_keys.nextElement();
      try {
        // The (Integer) cast selects remove(Object), so the id is removed by value and not by
        // position.
        priority_list.get(key).remove((Integer)m.maintenance_id);

        if (priority_list.get(key).size() == 0) {
          priority_list.remove(key);
        }
      }
      catch(Exception e) {
        Ernie.logException(e);
      }
    }

    for (int pri: priorities) {
      if (priority_list.containsKey(pri)) {
        al = priority_list.get(pri);
      }
      else {
        al = new ArrayList<Integer>();
      }

      al.add(m.maintenance_id);
      priority_list.put(pri, al);
      temp_ht.put(m.maintenance_item, priority_list);
    }
    Iterator<MaintenanceItem> iter = m.metric_pq.iterator();
    while(iter.hasNext()) {
      MaintenanceItem item = iter.next();
      if(!(priorities.contains(item.priority)))
        m.metric_pq.remove(item);
    }
  }

  /**
   * Returns true when an object for this id is held in the account's shard. An unparseable id
   * returns false.
   */
  public static boolean inactiveWindowExists(int account, String maintenance_id) {
    int account_hash = Maintenance.getAccountHash(account);
    int mid;
    boolean toReturn = false;

    try {
      mid = Integer.parseInt(maintenance_id);
    }
    catch(Exception e) {
      Ernie.logException(e);
      return false;
    }
    
    Maintenance.lockMaintenance(account_hash);

    try {
      Maintenance m = getMaintenance(account, mid);
      if (m != null) {
        toReturn = true;
      }
      else {
        toReturn = false;
      }
    }
    catch(Exception e) {
      Ernie.logException(e);
      toReturn = false;
    }
    finally {
      Maintenance.unlockMaintenance(account_hash);
    }

    return toReturn;
  }

  /**
   * action is matched case-insensitively. For active "f", nothing happens unless a window object
   * is already held. A new active window is built once per priority.
   */
  public static void mqModifyMaintenance(String action, int account, String maintenance_type, String maintenance_item, String maintenance_id,
      ArrayList<Integer> priorities, int start_on, int stop_on, String active) {
    long epoch = System.currentTimeMillis() / 1000L;
    int account_hash = Maintenance.getAccountHash(account);
    int mid;

    if (active.equals("f")) {
      //Make sure there's a window we can update
      if (!(Maintenance.inactiveWindowExists(account, maintenance_id))) {
        return;
      }
    }

    //maintenance_id comes as a string from the message queue
    try {
      mid = Integer.parseInt(maintenance_id);
    }
    catch(Exception e) {
      Ernie.logException(e);
      return;
    }

    Maintenance.lockMaintenance(account_hash);

    try {
      if (action.toLowerCase().equals("remove")) {
        //A removed window also leaves both queues, so it neither starts nor ends later
        Maintenance m = getMaintenance(account, mid);
        if (m != null) {
          maintenance_pq.get(m.hash_value).remove(m);
          start_time_pq.get(m.hash_value).remove(m.getNewMaintenanceByStartTimeObject(m));
        }
        removeMaintenance(account_hash, mid);
      }
      else if (action.toLowerCase().equals("add") || action.toLowerCase().equals("modify")) {
        Maintenance m = getMaintenance(account, mid);
        if (m == null) {
          if (active.equals("t")) {
            //This means that the maintenance window that was just created is active. Create a Maintenance
            //object and schedule it.
            for(int i = 0; i < priorities.size(); i++) {
              new Maintenance(mid, account, maintenance_type, maintenance_item, priorities.get(i), start_on, stop_on);
            }
          }
        }
        else {
          boolean old_is_active = m.is_active;
          m.start_on = start_on;
          m.stop_on = stop_on;

          //Sanity check to ensure the stop_on time is greater than the start_on time...
          if (m.stop_on < m.start_on) {
            Ernie.log("Error: Setting stop time to earlier than start time for maintenance id " + mid + " in edit: Setting both times to now", "error");
            m.stop_on = m.start_on = epoch;
          }

          //If there's no longer a maintenance window, see what can be done with it.
          if (active.equals("f")) {
            /* We can be smart about this. IF the stop time is in the future, set it to now so the item is expired
             * the next time around. The same thing happens with start_on. If the start time was in the future, 
             * we set it to now so the maintainance window is dead before we have a chance to come into maintenance.
             */
            if (m.stop_on > epoch) {
              // For example, epoch 1000 and stop 5000 give stop_on 1000. The window then ends on
              // the first processMaintenance pass with now > 1000.
              m.stop_on = epoch;
            }

            if (m.start_on > epoch) {
              m.start_on = epoch;
            }
          }

          //Now, update our priority list in case anything changed
          updatePriorityList(m, account_hash, maintenance_type, maintenance_item, priorities);

          //Finally, we can re-insert the maintenance window into the maintenance_pq priority queue
          Maintenance temp = maintenance_objects.get(m.hash_value).get(mid);
          if (temp != null) {
            maintenance_pq.get(m.hash_value).remove(temp);
          }
          maintenance_pq.get(m.hash_value).offer(m);

          // is_active is recomputed from the possibly clamped start time.
          if (epoch >= m.start_on) {
            m.is_active = true;
          }
          else {
            m.is_active = false;
          }

          //Last, send out the appropriate events
          if (old_is_active && m.is_active) {
            m.formatMaintenance(m, "edit");
          }
          else {
            //Remove the start-time entry and re-add it, so the queue picks up the updated start time.
            Maintenance.MaintenanceByStartTime byStart = m.getNewMaintenanceByStartTimeObject(m);
            // Removal finds the old entry by mid despite its changed start_on. Re-offering lets
            // processWindowStart send the starting event.
            start_time_pq.get(m.hash_value).remove(byStart);
            start_time_pq.get(m.hash_value).offer(byStart);
          }
        }
      }
    }
    catch(NullPointerException npe) {
      Ernie.logException("error in mqModifyMaintenance", npe);
    }
    finally {
      Maintenance.unlockMaintenance(account_hash);
    }
  }

  /**
   * Logs at "error" level. The outer table maps item to priority to ids.
   */
  public static void printHash(Hashtable<String, Hashtable<Integer, ArrayList<Integer>>> ht) {
    if (ht.size() > 0) {
      Enumeration<String> keys = ht.keys();
      while (keys.hasMoreElements()) {
        String item = keys.nextElement();
        Hashtable<Integer, ArrayList<Integer>> priority_hash = ht.get(item);
        Ernie.log("  MAINTENANCE ITEM: " + item, "error");

        //Another enumeration to loop through the priority hash
        Enumeration<Integer> priority_keys = priority_hash.keys();
        while (priority_keys.hasMoreElements()) {
          Integer priority = priority_keys.nextElement();
          ArrayList<Integer> mids = priority_hash.get(priority);
          Ernie.log("    PRIORITY " + priority, "error");

          //One more loop for the list of maintenance ids
          for (int mid: mids) {
            Ernie.log("      " + mid, "error");
          }
        }
      }
    }
    else {
      Ernie.log("  EMPTY", "error");
    }
  }

  public static void printMaintenanceObjects(Hashtable<Integer, Maintenance> ht) {
    Enumeration<Integer> keys = ht.keys();
    while (keys.hasMoreElements()) {
      Integer mid = keys.nextElement();
      Maintenance m = ht.get(mid);
      if (m != null) {
        Ernie.log(m.toString(), "error");
      }
    }
  }


  //Exposed for debugging only - NOT thread safe!!! DO NOT USE IN PRODUCTION CODE!
  public static void debugPrint (String additionalMessage) {
    Ernie.log("WARNING: This function (debugPrint) is not thread-safe! Do not use in production!", "error");
    int i = 0;

    if (additionalMessage != null ) {
      Ernie.log(additionalMessage, "error");
    }

    Ernie.log("CONCURRENCY " + concurrency, "error");

    Ernie.log("Looping through maintenance hashes", "error");
    for (i = 0; i < concurrency; i++) {
      Ernie.log("Thread " + i + ": ", "error");
      if (maintenance_by_metric.get(i).size() > 0) {
        Ernie.log("Maintenance on metrics:", "error");
        printHash(maintenance_by_metric.get(i));
      }

      if (maintenance_by_host.get(i).size() > 0) {
        Ernie.log("Maintenance on hosts:", "error");
        printHash(maintenance_by_host.get(i));
      }

      if (maintenance_by_account.get(i).size() > 0) {
        Ernie.log("Maintenance on accounts:", "error");
        printHash(maintenance_by_account.get(i));
      }

      if (maintenance_by_check.get(i).size() > 0) {
        Ernie.log("Maintenance on checks:", "error");
        printHash(maintenance_by_check.get(i));
      }
    }

    Ernie.log("Looping through maintenance objects", "error");
    for (i = 0; i < concurrency; i++) {
      Ernie.log("Thread " + i + ": ", "error");
      if (maintenance_objects.get(i).size() > 0) {
        printMaintenanceObjects(maintenance_objects.get(i));
      }
    }

    Ernie.log("End of debug print", "error");
  }

  /**
   * Must run before any other static use. Each table gets concurrency + 1 slots, and every row is
   * constructed once per entry in its priorities array. Rows with no array are skipped. Load
   * failures are logged and rethrown.
   */
  public static void initialize(final StratconConfig conf) throws Exception {
    config = conf;
    loadSql = config.getIepParameter("fenletra/cache/maintenancepreload", "load");
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String concurrency_str = config.getIepParameter("fenletra/ernie", "concurrency");

    //Default to concurrency 11
    if (concurrency_str == null) {
      concurrency_str = "11";
    }

    // A non-numeric setting throws NumberFormatException.
    concurrency = new Integer(concurrency_str);
    maintenance_by_metric = new ArrayList<Hashtable<String, Hashtable<Integer, ArrayList<Integer>>>>(concurrency+1);
    maintenance_by_account = new ArrayList<Hashtable<String, Hashtable<Integer, ArrayList<Integer>>>>(concurrency+1);
    maintenance_by_host = new ArrayList<Hashtable<String, Hashtable<Integer, ArrayList<Integer>>>>(concurrency+1);
    maintenance_by_check = new ArrayList<Hashtable<String, Hashtable<Integer, ArrayList<Integer>>>>(concurrency+1);
    maintenance_objects = new ArrayList<Hashtable<Integer, Maintenance>>(concurrency+1);
    maintenance_pq = new ArrayList<FastPriorityQueue<Maintenance>>(concurrency+1);
    start_time_pq = new ArrayList<FastPriorityQueue<MaintenanceByStartTime>>(concurrency+1);
    trps = new ArrayList<TextRuleProcessor>(concurrency+1);
    nrps = new ArrayList<NumericRuleProcessor>(concurrency+1);
    eps = new ArrayList<ErnieEventProcessor>(concurrency+1);
    locks = new ArrayList<ReentrantLock>(concurrency+1);

    for(int i = 0; i < concurrency+1; i++) {
      maintenance_by_metric.add(new Hashtable<String, Hashtable<Integer, ArrayList<Integer>>>());
      maintenance_by_account.add(new Hashtable<String, Hashtable<Integer, ArrayList<Integer>>>());
      maintenance_by_host.add(new Hashtable<String, Hashtable<Integer, ArrayList<Integer>>>());
      maintenance_by_check.add(new Hashtable<String, Hashtable<Integer, ArrayList<Integer>>>());
      maintenance_objects.add(new Hashtable<Integer, Maintenance>());
      maintenance_pq.add(new FastPriorityQueue<Maintenance>());
      start_time_pq.add(new FastPriorityQueue<MaintenanceByStartTime>());
      trps.add(null);
      nrps.add(null);
      eps.add(null);
      locks.add(new ReentrantLock());
    }   

    try {
      conn = WebDBPool.getConnection();
      stmt = conn.prepareStatement(loadSql);
      rs = stmt.executeQuery();

      while(rs.next()) {
        Array priArray = rs.getArray("priorities");
        if(priArray != null) {
          Object[] priorities = (Object[]) priArray.getArray();
          for(int i = 0; i < priorities.length; i++) {
            // Assumes the array elements are Integer values.
            int pri = (Integer)priorities[i];
            new Maintenance(rs.getInt("maintenance_id"), rs.getInt("account_id"), rs.getString("maintenance_type"), 
                            rs.getString("maintenance_item"), pri, rs.getInt("start_on"), rs.getInt("stop_on"));
          }
        }
      }
    }
    catch (Exception e) {
      Ernie.logException("Maintenance initialize failed", e);
      throw e;
    }
    finally {
      try {
        // Auto-commit is restored before the connection is closed.
        if (conn != null) { conn.setAutoCommit(true); }
      }
      catch (SQLException e) { }
      try { 
        if (conn != null) { conn.close(); }
      } catch(Exception e) {}
      try { 
        if (stmt != null) { stmt.close(); }
      } catch(Exception e) {}
      try {
        if (rs != null) {rs.close();}
      } catch(Exception e) {}
    }
  }
}
