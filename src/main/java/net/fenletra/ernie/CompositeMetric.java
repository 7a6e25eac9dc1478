/*
 * Keeps a process-wide registry of composite metrics, each a parsed equation over other metrics,
 * keyed by its UUID. addEquation parses the text, swaps the new composite into the registry, hooks
 * it into backmap under every input metric so updateListeners can reach it, and queues it in fire
 * by its next firetime. The thread started by maintain repeatedly takes due entries from fire,
 * advances their firetime by one period, re-queues them, evaluates them into a tab-separated M
 * line, then journals and publishes that line. removeEquation undoes these steps. The static maps,
 * the queue and the loaded counter are shared by all of these paths.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.StratconConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import net.fenletra.FastPriorityQueue;
import net.fenletra.Prioritizable;
import net.fenletra.ResmonResult;
import net.fenletra.WebDBPool;

import org.json.JSONException;
import org.json.JSONObject;

public class CompositeMetric implements Prioritizable {

    UUID metric_id;
    String target;
    String module;
    String name;
    String metric_name;
    String equation_text;
    Equation equation;
    /**
     * Added to firetime on each emission, and firetime is in epoch milliseconds, so this period is
     * in milliseconds too.
     */
    int emit_period;
    /**
     * Absolute epoch-millisecond time of the next emission. priorityTo orders the fire queue by
     * this value.
     */
    long firetime;
    /**
     * Reported as the resmon "loaded" value. It rises once per add and falls once per replaced or
     * removed composite, so a replacement leaves it unchanged.
     */
    static int composites_loaded = 0;

    private static ConcurrentHashMap<UUID,CompositeMetric> all =
        new ConcurrentHashMap<UUID,CompositeMetric>();
    private static FastPriorityQueue<CompositeMetric> fire =
        new FastPriorityQueue<CompositeMetric>();
    /**
     * Maps an input metric's check id to its metric name, then to the composites whose equations
     * read that metric. The sets order by compareTo on metric_id, so each composite id appears at
     * most once per input.
     */
    static ConcurrentHashMap<UUID,ConcurrentHashMap<String,ConcurrentSkipListSet<CompositeMetric>>> backmap =
        new ConcurrentHashMap<UUID,ConcurrentHashMap<String,ConcurrentSkipListSet<CompositeMetric>>>();
    private static ResmonResult rr = ErnieResmon.getModule("composites");

    static int compositeMetricCount() {
      return all.size();
    }

    /**
     * If the equation text does not parse, the constructor throws before the registry is touched,
     * so any composite already stored under this id is kept and false is returned.
     */
    static boolean addEquation(
      String target, String module, String name,
      UUID id, String metric_name, String eq, int period
    ) {
      try {
        Equation rep = new Equation(eq);
        /* The equation is still good, so let's add the CompositeMetric */
        CompositeMetric m = new CompositeMetric(target, module, name, id, metric_name, eq, rep, period);
        // The new composite replaces the old one in the registry first. The old one is then
        // unhooked from backmap and the queue and dropped, and the counter is decremented so the
        // increment below nets zero.
        CompositeMetric old = all.put(id, m);
        if(old != null) {
          for (ASN.Metric part : old.getEquation().allMetrics()) {
            removeInterest(part.getMetricId(), part.getMetricName(), old);
          }
          fire.remove(old);
          old.drop();
          composites_loaded--;
        }
        rep.register();

        /* Setup listeners */
        for (ASN.Metric part : rep.allMetrics()) {
          registerInterest(part.getMetricId(), part.getMetricName(), m);
        }

        // A random offset spreads first emissions across one period. With a period of 60000, the
        // first firetime falls between now and now plus 59999 ms, because the double product is
        // truncated by the int cast.
        m.firetime = (new Date().getTime())+(int)(period*Math.random());
        fire.offer(m);
        composites_loaded++;
        rr.set("loaded", composites_loaded);
      } catch(EquationException e) {
        Ernie.log("Equation exception (" + id + "):\n" +
                  eq + "\n", "error");
        Ernie.logException(e.toString() + " (" + id + ")", e);
        return false;
      }
      return true;
    }

    static CompositeMetric lookupCompositeMetric(UUID id) {
      return all.get(id);
    }

    /**
     * Describes one composite as JSON: name, equation text, current time, value, any evaluation
     * stack trace under "error", and the AST. An unknown id yields only an "error" field. The
     * method returns null only when building the JSON fails.
     */
    static String toJSON(UUID id){
      CompositeMetric m = all.get(id);
      try {
        JSONObject o = new JSONObject();
        if(m == null){
          o.put("error","not defined");
        } else {
          o.put("metric_name",m.getMetricName());
          o.put("equation",m.getEquationText());
	  o.put("current_time",System.currentTimeMillis());
          try {
            Double v = m.getEquation().evaluate();
            if(v == null || v.isInfinite() || v.isNaN()) {
              // A null, infinite or NaN result is reported as a null value. The cast picks the put
              // overload taking an object, since a bare null would match several overloads.
              o.put("value", (String)null);
            }
            else {
              o.put("value",v);
            }
          }
          catch(EquationException e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            Ernie.logException(e);
            e.printStackTrace(pw);
            o.put("error",sw.toString());
          }

          o.put("ast", m.getEquation().asJSON());
        }
        return o.toString();
      } catch (JSONException e) {
          Ernie.logException(e);
          e.printStackTrace();
      }
      return null;
    }

    /**
     * Summarises the fire queue: its size and the earliest entry. That entry's firetime and
     * countdown are in whole seconds, and the countdown is negative once the entry is overdue. On
     * an empty queue, next_metric_in_queue is an empty object.
     */
    static String toJSON() {
      try {
        JSONObject o = new JSONObject();
        o.put("queue_size",fire.size());
	JSONObject next_metric = new JSONObject();
	CompositeMetric m = fire.peek();
	if(m != null) {
          next_metric.put("firetime", m.firetime/1000);
          next_metric.put("fire_countdown", (m.firetime-(new Date().getTime()))/1000);
          next_metric.put("uuid", m.metric_id);
          next_metric.put("metric", m.metric_name);
          next_metric.put("period", m.emit_period);
	}
	o.put("next_metric_in_queue", next_metric);
	return o.toString();
      } catch (JSONException e) {}
      return null;
    }

    /**
     * Returns whether the id was registered. Before unhooking, it publishes an empty payload with
     * period 0 to the removed id's listeners.
     */
    static boolean removeEquation(UUID id) {
      CompositeMetric old = all.remove(id);
      if(old != null) {
        for (ASN.Metric part : old.getEquation().allMetrics()) {
          removeInterest(part.getMetricId(), part.getMetricName(), old);
        }
        MetricListener.publish(old.getMetricId(), 0, "");
        fire.remove(old);
        old.drop();
        composites_loaded--;
        rr.set("loaded", composites_loaded);
      }
      return old != null;
    }

    CompositeMetric(String _target, String _module, String _name, UUID id, String _metric_name,
                String eq_txt, Equation eq, int period) {
      this.target = _target;
      this.module = _module;
      this.name = _name;
      this.metric_id = id;
      this.metric_name = _metric_name;
      this.equation = eq;
      this.equation_text = eq_txt;
      this.emit_period = period;
    }

    /**
     * Orders composites by metric_id alone, matching equals. The skip-list sets in backmap rely on
     * this to find and remove a composite.
     */
    public int compareTo(Object other) {
      CompositeMetric that = (CompositeMetric)other;
      return metric_id.compareTo(that.getMetricId());
    }

    @Override
    public boolean equals(Object other) {
      if(other == null) return false;
      if (other.getClass() != this.getClass()) return false;
      CompositeMetric that = (CompositeMetric)other;
      if (!metric_id.equals(that.getMetricId())) return false;
      return true;
    }

    /**
    * Compare my priority to other;
    * @param other The other object.
    * @return < 0  if my priority is less than other;
    *     > 0  if my priority is more than other;
    *   else 0
    */
    public int priorityTo(Object other) {
      CompositeMetric that = (CompositeMetric)other;
      if(this.firetime < that.getFiretime()) return -1;
      if(this.firetime > that.getFiretime()) return 1;

      /* Equal firetimes fall back to id order and never yield zero. */
      int c = compareTo(other);
      if(c == 0) return -1;
      return c;
    }

    public UUID getMetricId() { return metric_id; }
    /**
     * The backtick-joined form forms the third field of each M line.
     */
    public String getExtendedId() { return target + "`" + module + "`" + name + "`" + metric_id; }
    public String getMetricName() { return metric_name; }
    public Equation getEquation() { return equation; }
    public String getEquationText() { return equation_text; }
    public long getFiretime() { return firetime; }
    /**
     * Advances from the previous firetime rather than from the current time, so emissions stay on
     * a fixed grid of period steps.
     */
    public void bumpFiretime() { this.firetime += this.emit_period; }

    public void drop() {
      equation.drop();
    }

    /**
     * Loads composites using the SQL in fenletra/cache/compositepreload "load". A SQL error stops
     * loading at that row but keeps the composites already added. A malformed check_uuid throws
     * out of this method after the resources are closed.
     */
    public static void initComposites(StratconConfig sconf) {
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rset = null;
      try {
        conn = WebDBPool.getConnection();
        stmt = conn.prepareStatement(sconf.getIepParameter("fenletra/cache/compositepreload","load"));
        rset = stmt.executeQuery();
        while(rset.next()) {
          Ernie.log("adding composite " + rset.getString("check_uuid"),"info");
          addEquation(rset.getString("check_target"),
                      rset.getString("check_module"),
                      rset.getString("check_name"),
                      UUID.fromString(rset.getString("check_uuid")),
                      rset.getString("metric_name"),
                      rset.getString("equation"),
                      rset.getInt("period") );
        }
      } catch(SQLException e) {
        Ernie.logException(e);
      }
      finally {
        try { if(rset != null) rset.close(); } catch (Exception e) {}
        try { if(stmt != null) stmt.close(); } catch (Exception e) {}
        try { if(conn != null) conn.close(); } catch (Exception e) {}
      }
      Ernie.log("Loaded " + composites_loaded + " composites", "info");
    }

    public String Mline() {
      return Mline(new Date().getTime());
    }
    public String Mline(long now) {
      // Seconds with a millisecond fraction: 12345 becomes "12.345".
      String time = String.format("%d.%03d",now/1000,(now%1000));
      // Stays "[[null]]" when evaluation throws or yields null, infinity or NaN.
      String value = "[[null]]";
      try {
        Double v = getEquation().evaluate();
        if(v != null && !v.isInfinite() && !v.isNaN()) value = v.toString();
      }
      catch(EquationException e) { }
      // Fields are tab-separated: "M", time, extended id, metric name, the type "n", and the
      // value, ending with a newline.
      String out = "M\t" + time + "\t" + getExtendedId() + "\t" + getMetricName() + "\tn\t" + value + "\n";
      return out;
    }

    /**
     * Traces 1 or 0 depending on whether any composite reads this check id. It then publishes the
     * period, with the composite itself as payload, to each composite that reads this exact metric
     * name.
     */
    public static void updateListeners(UUID id, String metric_name, int period) {
      ConcurrentHashMap<String,ConcurrentSkipListSet<CompositeMetric>> checks = null;
      checks = backmap.get(id);
      Ernie.trace.updateListener(id.toString(), metric_name, period, (checks==null) ? 0 : 1);
      if(checks != null) {
        ConcurrentSkipListSet<CompositeMetric> metrics = null;
        metrics = checks.get(metric_name);
        if(metrics != null) {
          Iterator<CompositeMetric> it = metrics.iterator();
          while(it.hasNext()) {
            CompositeMetric m = it.next();
            MetricListener.publish(m.getMetricId(), period, m);
          }
        }
      }
    }

    /**
     * Each call starts another endless polling thread over the same queue. Interrupts during the
     * 500 ms pause are swallowed, so the thread keeps running.
     */
    public static void maintain() {
      new Thread() {
        public void run() {
          while(true) {
            long now = (new Date().getTime());
            while(true) {
              CompositeMetric m = fire.peek();
              // Only entries whose firetime is strictly before the sweep's start time are due. An
              // entry behind by three periods is taken, bumped and re-offered three times in one
              // sweep until it catches up.
              if(m != null && m.getFiretime() < now) {
                // The entry is taken out before its firetime is advanced and offered back
                // afterwards, so it is re-placed by its new time.
                m = fire.poll();
                m.bumpFiretime();
                fire.offer(m);
                String out  = m.Mline();
                try {
                  // Only the leader writes to the journal, while every node publishes to
                  // listeners.
                  if(Ernie.isLeader()) ErnieJournal.getWriter().write(out);
                  MetricListener.publish(m.getMetricId(), 0 , out);
                }
                catch (Exception e) {
                  e.printStackTrace();
                }
              } else break;
            }
            try {
              Thread.sleep(500);
            } catch(InterruptedException e) { }
          }
        }
      }.start();
    }

    /**
     * Gets or creates both map levels without locks. When putIfAbsent loses a race, the local
     * value is reset to null and the loop re-reads the winner's map, so all threads add into the
     * same set.
     */
    final static void registerInterest(UUID id, String metric_name, CompositeMetric cm) {
      ConcurrentHashMap<String,ConcurrentSkipListSet<CompositeMetric>> metrics = null;
      ConcurrentSkipListSet<CompositeMetric> windows = null;

      while(metrics == null) {
        metrics = backmap.get(id);
        if(metrics == null) {
          metrics = new ConcurrentHashMap<String,ConcurrentSkipListSet<CompositeMetric>>();
          if(backmap.putIfAbsent(id, metrics) != null) metrics = null;
        }
      }

      while(windows == null) {
        windows = metrics.get(metric_name);
        if(windows == null) {
          windows = new ConcurrentSkipListSet<CompositeMetric>();
          if(metrics.putIfAbsent(metric_name, windows) != null) windows = null;
        }
      }

      windows.add(cm);
    }
    /**
     * Only removes the composite from its set. Emptied sets and inner maps stay in backmap.
     */
    final static void removeInterest(UUID id, String metric_name, CompositeMetric cm) {
      ConcurrentHashMap<String,ConcurrentSkipListSet<CompositeMetric>> metrics = null;
      metrics = backmap.get(id);
      if(metrics != null) {
        ConcurrentSkipListSet<CompositeMetric> windows = null;
        windows = metrics.get(metric_name);
        if(windows != null) {
          windows.remove(cm);
        }
      }
    }
}
