/*
 * Keeps sliding-window statistics over a stream of numeric metric samples: the mean and standard
 * deviation of the values, their time-weighted first and second derivatives per second, and
 * counter variants built only from non-negative first derivatives. Each push appends WVal entries
 * to per-series lists, updates the running means incrementally, and feeds matching StddevAccum and
 * SortedDoubleMap trackers. It then evicts entries older than the window, measured from the pushed
 * sample's timestamp, by reversing those same updates. Readers get current figures only while the
 * last push is younger than the window; otherwise they see 0.0 or null.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.event.NoitMetricNumeric;

import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NumericStatsWindow implements Comparable {
  /**
   * Any mean whose absolute value falls to 1e-10 or below is snapped to exactly 0.0, which absorbs
   * the rounding residue left by repeated add-and-remove arithmetic.
   */
  private double zero_equivalent = 0.0000000001;
  /**
   * One entry in a series: its timestamp, its value, and its weight, which is 1.0 for raw values
   * and the millisecond gap from the previous sample for derivatives. The flag records whether a
   * first-derivative entry was non-negative, which decides whether eviction also takes it out of
   * the counter mean.
   */
  protected class WVal {
    public long time;
    public Double value;
    public Double weight;
    public boolean use_for_counter;
    WVal(long t,Double v,Double w,boolean u) {
      time = t; value = v; weight = w; use_for_counter = u;
    }
    public String toHTML() {
      // The offset printed is time minus the current wall clock, so a past sample shows a negative
      // number; it reads as an age only when time is on the same millisecond scale as System time.
      long now = (new java.util.Date()).getTime();
      long toff = now - time;
      return value + " (w: " + weight + ") [@" + (0 - toff) + "]";
    }
    public JSONObject asJSON() throws JSONException {
      JSONObject o = new JSONObject();
      o.put("time", time);
      o.put("value", value);
      o.put("weight", weight);
      o.put("use_for_counter", use_for_counter);
      return o;
    }
  }
  private String WValListToHTML(LinkedList<WVal> l) {
    String rv = "<ul>";
    for(WVal w : l) rv += "<li>" + w.toHTML() + "</li>";
    return rv + "</ul>";
  }
  private JSONArray WValListAsJSON(LinkedList<WVal> l) throws JSONException {
    JSONArray arr = new JSONArray();
    for(WVal w : l) arr.put(w.asJSON());
    return arr;
  }

  /**
   * Wall-clock time of the latest push, usable or not, and every accessor compares it to
   * window_length_ms to decide staleness. Because it starts at construction time, a window that
   * has never been pushed still counts as fresh for its first full length.
   */
  private long last_update = System.currentTimeMillis();
  /* Primary window */
  private Double average;
  /**
   * Count of raw values currently in the window; it is also the divisor used to back a value out
   * of the mean on eviction.
   */
  private long average_weight = 0;
  private StddevAccum stddev;
  protected int window_length_ms;
  private LinkedList<WVal> window;
  private LinkedList<WVal> window_dv_dt;
  private LinkedList<WVal> window_dv_dt_counter;
  private Double dv_dt;
  /**
   * Derivative weights are sums of the millisecond gaps between consecutive samples, so each slope
   * counts in proportion to how long it lasted.
   */
  private long dv_dt_weight = 0;
  private Double dv_dt_counter;
  private long dv_dt_weight_counter = 0;
  private StddevAccum dv_dt_stddev;
  private StddevAccum dv_dt_counter_stddev;
  private LinkedList<WVal> window_d2v_dt;
  private LinkedList<WVal> window_d2v_dt_counter;
  private Double d2v_dt;
  private long d2v_dt_weight = 0;
  private Double d2v_dt_counter;
  private long d2v_dt_weight_counter = 0;
  private StddevAccum d2v_dt_stddev;
  private StddevAccum d2v_dt_counter_stddev;

  /**
   * Value sets for each series, kept in step with the lists: a finite value is added on push and
   * removed when its entry is evicted.
   */
  private SortedDoubleMap sparse_value_set;
  private SortedDoubleMap sparse_dv_dt_set;
  private SortedDoubleMap sparse_dv_dt_counter_set;
  private SortedDoubleMap sparse_d2v_dt_set;
  private SortedDoubleMap sparse_d2v_dt_counter_set;
  /**
   * Returns the same map object that push keeps mutating, not a snapshot.
   */
  public SortedDoubleMap value_set() { return sparse_value_set; }
  public SortedDoubleMap derivative_set() { return sparse_dv_dt_set; }
  public SortedDoubleMap counter_set() { return sparse_dv_dt_counter_set; }

  private long creation_time = 0;

  /**
   * Orders windows by length alone, so two windows of the same length compare equal whatever they
   * hold.
   */
  int compareTo(NumericStatsWindow o) {
    if(this.window_length_ms < o.window_length_ms) return -1;
    if(this.window_length_ms == o.window_length_ms) return 0;
    return 1;
  }
  /**
   * The raw Comparable interface passes Object, so this casts and delegates; comparing against any
   * other type throws ClassCastException.
   */
  public int compareTo(Object o) { return compareTo((NumericStatsWindow) o); }
  public String toHTML() {
    return "<ul>"
      + "<li>creation_time: " + creation_time + "</li>"
      + "<li>window_length_ms: " + window_length_ms + "</li>"
      + "<li>average: " + average + " (w:" + average_weight + ")" + "</li>"
      + "<li>stddev: " + stddev.deviation() + "</li>"
      + "<li>window: " + WValListToHTML(window) + "</li>"
      + "<li>derivative: " + dv_dt + " (w:" + dv_dt_weight + ")" + "</li>"
      + "<li>derivative stddev: " + dv_dt_stddev.deviation() + "</li>"
      + "<li>counter: " + dv_dt_counter + " (w:" + dv_dt_weight_counter + ")" + "</li>"
      + "<li>counter stddev: " + dv_dt_counter_stddev.deviation() + "</li>"
      + "<li>dv/dt window: " + WValListToHTML(window_dv_dt) + "</li>"
      + "<li>2nd derivative: " + d2v_dt + " (w:" + d2v_dt_weight + ")" + "</li>"
      + "<li>2nd derivative stddev: " + d2v_dt_stddev.deviation() + "</li>"
      + "<li>2nd derivative (counter): " + d2v_dt_counter + " (w:" + d2v_dt_weight_counter + ")" + "</li>"
      + "<li>2nd derivative (counter) stddev: " + d2v_dt_counter_stddev.deviation() + "</li>"
      + "<li>d2v/dt window: " + WValListToHTML(window_d2v_dt) + "</li>"
      + "<li>d2v/dt (counter) window: " + WValListToHTML(window_d2v_dt_counter) + "</li>"
    + "</ul>";
  }
  /**
   * org.json rejects infinite and NaN doubles, so a non-finite mean is recorded as the exception
   * message instead of failing the whole dump.
   */
  private JSONObject makeWindowJSON(Double value, Long weight, LinkedList<WVal> window) throws JSONException {
    JSONObject o = new JSONObject();
    try { o.put("value", value); } catch(JSONException je) { o.put("value", je.getMessage()); }
    o.put("weight", weight);
    o.put("window", WValListAsJSON(window));
    return o;
  }
  public JSONObject asJSON() throws JSONException {
    JSONObject o = new JSONObject();
    o.put("creation_time", creation_time);
    // Elapsed milliseconds since the last push, not a timestamp.
    o.put("last_updated", System.currentTimeMillis() - last_update);
    o.put("window_length_ms", window_length_ms);
    o.put("average", makeWindowJSON(average, average_weight, window));
    o.put("derivative", makeWindowJSON(dv_dt, dv_dt_weight, window_dv_dt));
    o.put("counter", makeWindowJSON(dv_dt_counter, dv_dt_weight_counter, window_dv_dt_counter));
    o.put("2nd_derivative", makeWindowJSON(d2v_dt, d2v_dt_weight, window_d2v_dt));
    o.put("2nd_counter", makeWindowJSON(d2v_dt_counter, d2v_dt_weight_counter, window_d2v_dt_counter));
    return o;
  }

  public NumericStatsWindow(int _ms) {
    window_length_ms = _ms;
    // Zero is rejected too: with a zero length, the eviction step in push would drop each sample
    // as soon as it arrived.
    if(_ms <= 0) throw new RuntimeException("NumericStatsWindow cannot have negative windows");
    window = new LinkedList<WVal>();
    stddev = new StddevAccum();
    window_dv_dt = new LinkedList<WVal>();
    dv_dt_stddev = new StddevAccum();
    window_dv_dt_counter = new LinkedList<WVal>();
    dv_dt_counter_stddev = new StddevAccum();
    window_d2v_dt = new LinkedList<WVal>();
    d2v_dt_stddev = new StddevAccum();
    window_d2v_dt_counter = new LinkedList<WVal>();
    d2v_dt_counter_stddev = new StddevAccum();
    sparse_value_set = new SortedDoubleMap();
    sparse_dv_dt_set = new SortedDoubleMap();
    sparse_dv_dt_counter_set = new SortedDoubleMap();
    sparse_d2v_dt_set = new SortedDoubleMap();
    sparse_d2v_dt_counter_set = new SortedDoubleMap();
    creation_time = (new java.util.Date()).getTime();
  }
  public long getCreationTime() { return creation_time; }
  /**
   * Number of raw values in the window, or 0 once no push has arrived for a full window length.
   * The getters below follow the same rule, returning 0.0 for figures and null for accumulators
   * when stale.
   */
  public int size() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return (int)average_weight;
    return 0;
  }
  public Double average() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return average;
    return 0.0;
  }
  public Double stddev() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return stddev.deviation();
    return 0.0;
  }
  public StddevAccum stddev_accum() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return stddev;
    return null;
  }
  public Double derivative() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return dv_dt;
    return 0.0;
  }
  public Double derivative_stddev() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return dv_dt_stddev.deviation();
    return 0.0;
  }
  public StddevAccum derivative_stddev_accum() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return dv_dt_stddev;
    return null;
  }
  public Double counter_derivative() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return dv_dt_counter;
    return 0.0;
  }
  public Double counter_derivative_stddev() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return dv_dt_counter_stddev.deviation();
    return 0.0;
  }
  public StddevAccum counter_derivative_stddev_accum() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return dv_dt_counter_stddev;
    return null;
  }
  public Double derivative2() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return d2v_dt;
    return 0.0;
  }
  public Double derivative2_stddev() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return d2v_dt_stddev.deviation();
    return 0.0;
  }
  public StddevAccum derivative2_stddev_accum() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return d2v_dt_stddev;
    return null;
  }
  public Double counter_derivative2() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return d2v_dt_counter;
    return 0.0;
  }
  public Double counter_derivative2_stddev() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return d2v_dt_counter_stddev.deviation();
    return 0.0;
  }
  public StddevAccum counter_derivative2_stddev_accum() {
    if(System.currentTimeMillis() - last_update < window_length_ms) return d2v_dt_counter_stddev;
    return null;
  }
  /**
   * Folds one sample into every series, then evicts expired entries. A sample whose timestamp is
   * not newer than the last stored one is ignored outright, eviction included. A null, infinite or
   * NaN value adds nothing, but it still refreshes last_update and triggers eviction measured from
   * its timestamp.
   */
  public void push(NoitMetricNumeric n1) {
    Double v = n1.getValue();
    long n1_time = n1.getTime();
    last_update = System.currentTimeMillis();
    boolean usable = true;
    if(v == null || v.isInfinite() || v.isNaN()) usable = false;

    if(usable == true) {
      // check the peeks
      WVal n0 = window.peekLast();
      if(n0 != null && n0.time >= n1_time) {
        // We've already got a value more recent than the one supplied, so...
        return;
      }

      // calculate average
      if(average == null || average.isInfinite() || average.isNaN()) {
        // A null or non-finite mean, such as after the window has emptied, restarts from this
        // value alone.
        average = v;
      }
      else {
        // Incremental mean: with average 4 over 3 values and v = 8, the result is (4*3 + 8)/4 = 5.
        average = (average * average_weight + v) / (average_weight + 1);
      }
      if(java.lang.Math.abs(average) <= zero_equivalent) average = 0.0;
      average_weight++;
      window.offerLast(new WVal(n1_time, v, 1.0, true));
      if(v.isInfinite() == false && v.isNaN() == false) sparse_value_set.add(v);
      stddev.add(v);

      // Both previous derivative entries are peeked before this sample's entries are appended,
      // because the second derivatives below are differences against them.
      WVal d0 = window_dv_dt.peekLast();
      WVal counter_d0 = window_dv_dt_counter.peekLast();
      if(n0 != null) {
        // The gap in ms is both the weight and the divisor; the timestamp check above guarantees
        // it is positive.
        Double weight = (double)(n1_time - n0.time);
        // Rate per second: a previous value of 10 at time 1000 and v = 15 at time 3000 give weight
        // 2000 and diff = 5*1000/2000 = 2.5.
        Double diff = ((v - n0.value) * 1000.0 / weight);
        window_dv_dt.offerLast(new WVal(n1_time, diff, weight, (diff>=0)));
        if(diff.isInfinite() == false && diff.isNaN() == false) sparse_dv_dt_set.add(diff);
        dv_dt_stddev.add(diff);
        // Only non-negative slopes enter the counter series, so decreases never lower the counter
        // rate.
        if(diff >= 0) {
          window_dv_dt_counter.offerLast(new WVal(n1_time, diff, weight, (diff>=0)));
          if(diff.isInfinite() == false && diff.isNaN() == false) sparse_dv_dt_counter_set.add(diff);
          dv_dt_counter_stddev.add(diff);
        }
        // Time-weighted mean of slopes: a mean of 1.0 over 1000 ms plus diff 2.5 over 2000 ms
        // gives (1000 + 5000)/3000 = 2.0.
        if(dv_dt == null)
          dv_dt = diff;
        else
          dv_dt = (dv_dt * dv_dt_weight + diff * weight) / (dv_dt_weight + weight);
        if(Math.abs(dv_dt) <= zero_equivalent) dv_dt = 0.0;
        dv_dt_weight += weight;
        if(diff >= 0) {
          if(dv_dt_counter == null)
            dv_dt_counter = diff;
          else
            dv_dt_counter = (dv_dt_counter * dv_dt_weight_counter + diff * weight) / (dv_dt_weight_counter + weight);
          if(Math.abs(dv_dt_counter) <= zero_equivalent) dv_dt_counter = 0.0;
          dv_dt_weight_counter += weight;
        }
        if(d0 != null) {
          // Change in rate per second, taken between the previous first-derivative entry and this
          // one, over the current gap.
          Double d2diff = (diff - d0.value) * 1000.0 / weight;
          window_d2v_dt.offerLast(new WVal(n1_time, d2diff, weight, (d2diff >= 0)));
          if(d2diff.isInfinite() == false && d2diff.isNaN() == false) sparse_d2v_dt_set.add(d2diff);
          d2v_dt_stddev.add(d2diff);
          if(d2v_dt == null)
            d2v_dt = d2diff;
          else
            d2v_dt = (d2v_dt * d2v_dt_weight + d2diff * weight) / (d2v_dt_weight + weight);
          if(Math.abs(d2v_dt) <= zero_equivalent) d2v_dt = 0.0;
          d2v_dt_weight += weight;
        }
        // The counter second derivative is computed against the previous counter entry, and only
        // when this slope is non-negative.
        if(counter_d0 != null && diff >= 0) {
          Double d2diff = (diff - counter_d0.value) * 1000.0 / weight;
          window_d2v_dt_counter.offerLast(new WVal(n1_time, d2diff, weight, (d2diff >= 0)));
          if(d2diff.isInfinite() == false && d2diff.isNaN() == false) sparse_d2v_dt_counter_set.add(d2diff);
          d2v_dt_counter_stddev.add(d2diff);
          if(d2v_dt_counter == null)
            d2v_dt_counter = d2diff;
          else
            d2v_dt_counter = (d2v_dt_counter * d2v_dt_weight_counter + d2diff * weight) / (d2v_dt_weight_counter + weight);
          if(Math.abs(d2v_dt_counter) <= zero_equivalent) d2v_dt_counter = 0.0;
          d2v_dt_weight_counter += weight;
        }
      }
    }

    WVal old;

    // Evicts entries timed at or before n1_time minus the window length. With a 60000 ms window
    // and n1_time 100000, anything at 40000 or earlier goes. The cutoff follows the sample's
    // timestamp, not the wall clock.
    while((old = window.peekFirst()) != null &&
          old.time <= (n1_time - window_length_ms)) {
      old = window.pollFirst();
      stddev.remove(old.value);
      sparse_value_set.remove(old.value);
      // Removing the last value resets the mean to null so the next usable push restarts it.
      if(average_weight <= 1) {
        average = null;
        average_weight = 0;
        window.clear(); // XXX Bug work-around.
      }
      else {
        // Reverses the incremental mean: average 5 over 4 values, dropping 8, gives (20 - 8)/3 =
        // 4.
        average = (average * average_weight - old.value) / (average_weight - 1);
        if(java.lang.Math.abs(average) <= zero_equivalent) average = 0.0;
        average_weight--;
      }
    }
    while((old = window_dv_dt.peekFirst()) != null &&
          old.time <= (n1_time - window_length_ms)) {
      old = window_dv_dt.pollFirst();
      sparse_dv_dt_set.remove(old.value);
      dv_dt_stddev.remove(old.value);
      // Removes this entry's time-weighted share. When the total weight reaches zero, the mean
      // becomes null rather than keeping a leftover value.
      dv_dt = (dv_dt * dv_dt_weight - old.value*old.weight) / (dv_dt_weight - old.weight);
      if(Math.abs(dv_dt) <= zero_equivalent) dv_dt = 0.0;
      dv_dt_weight -= old.weight;
      if(dv_dt_weight == 0) dv_dt = null;
      // Entries flagged non-negative at push were also folded into the counter mean, so they are
      // backed out of it here as well.
      if(old.use_for_counter == true) {
        sparse_dv_dt_counter_set.remove(old.value);
        dv_dt_counter_stddev.remove(old.value);
        dv_dt_counter = (dv_dt_counter * dv_dt_weight_counter - old.value*old.weight) / (dv_dt_weight_counter - old.weight);
        if(Math.abs(dv_dt_counter) <= zero_equivalent) dv_dt_counter = 0.0;
        dv_dt_weight_counter -= old.weight;
        if(dv_dt_weight_counter == 0) dv_dt_counter = null;
      }
    }
    while(window_dv_dt_counter.size() > 1) window_dv_dt_counter.pollFirst(); // XXX bug work arround
    // Second-derivative series evict the same way, each against its own weight total.
    while((old = window_d2v_dt.peekFirst()) != null &&
          old.time <= (n1_time - window_length_ms)) {
      old = window_d2v_dt.pollFirst();
      sparse_d2v_dt_set.remove(old.value);
      d2v_dt_stddev.remove(old.value);
      d2v_dt = (d2v_dt * d2v_dt_weight - old.value*old.weight) / (d2v_dt_weight - old.weight);
      if(Math.abs(d2v_dt) <= zero_equivalent) d2v_dt = 0.0;
      d2v_dt_weight -= old.weight;
      if(d2v_dt_weight == 0) d2v_dt = null;
    }
    while((old = window_d2v_dt_counter.peekFirst()) != null &&
          old.time <= (n1_time - window_length_ms)) {
      sparse_d2v_dt_counter_set.remove(old.value);
      old = window_d2v_dt_counter.pollFirst();
      d2v_dt_counter_stddev.remove(old.value);
      d2v_dt_counter = (d2v_dt_counter * d2v_dt_weight_counter - old.value*old.weight) / (d2v_dt_weight_counter - old.weight);
      if(Math.abs(d2v_dt_counter) <= zero_equivalent) d2v_dt_counter = 0.0;
      d2v_dt_weight_counter -= old.weight;
      if(d2v_dt_weight_counter == 0) d2v_dt_counter = null;
    }
  }
}
