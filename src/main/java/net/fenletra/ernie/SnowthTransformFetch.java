/*
 * Fetches transformed metric data from a Snowth cluster and feeds it into a FetchWindow. The
 * constructor reads the rollup period and bootstrap hosts from the stratcon config and builds one
 * SnowthClient. populateTransformMap turns a timestamp, windowing function and options into query
 * parameters. refreshTransformValue runs the fetch on a new thread and converts each returned row
 * with the subclass's getTransformValue().build. Because results arrive asynchronously, the
 * caller's FetchWindow is filled after refreshTransformValue has already returned.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.StratconConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fenletra.snowth.SnowthClient;
import net.fenletra.snowth.SnowthClientException;
import net.fenletra.snowth.SnowthNumericExData;

abstract public class SnowthTransformFetch extends TransformFetch {
  /**
   * Shared by every fetch thread this instance starts; created once in the constructor.
   */
  private SnowthClient client;
  abstract public SnowthTransformValue getTransformValue();
  public SnowthTransformFetch(StratconConfig conf) {
    // An absent or non-numeric snowth_nnt_rollup leaves the inherited min_nnt_rollup unchanged.
    String s_min_nnt_period = conf.getIepParameter("fenletra/dbconfig", "snowth_nnt_rollup");
    if(s_min_nnt_period != null) {
      try { min_nnt_rollup = Integer.parseInt(s_min_nnt_period); }
      catch(NumberFormatException e) { /* no-op */ }
    }
    String bs_commas = conf.getIepParameter("fenletra/dbconfig", "snowth_bootstrap");
    if(bs_commas == null)
      throw new RuntimeException("No snowth_bootstrap configuration");
    // Splits on commas with any surrounding whitespace, so "a, b ,c" gives the three hosts a, b
    // and c.
    String[] bs = bs_commas.split("\\s*,\\s*");
    client = new SnowthClient(bs);
  }
  /**
   * The extension option picks the Snowth extension to call; populateTransformMap keeps it out of
   * the query map.
   */
  public String extension(Map<String, String> options) {
    return options.get("extension");
  }
  public HashMap<String,String> getTransformMap(UUID id, String metric,
                                                FaultRulesNumeric.WindowingFunction winfunc,
                                                String transform,
                                                Map<String,String> options,
                                                long ms)
  {
    HashMap<String,String> q = new HashMap<String,String>();
    populateTransformMap(q, id, metric, winfunc, transform, options, ms);
    return q;
  }
  public void
    populateTransformMap(HashMap<String,String> q,
                         UUID id,
                         String metric,
                         FaultRulesNumeric.WindowingFunction winfunc,
                         String transform,
                         Map<String,String> options,
                         long ms)
  {
    // Converts milliseconds to seconds rounded down to a whole rollup period: with min_nnt_rollup
    // 60 and ms 1,000,125,000, s becomes 16668 and then 1,000,080.
    long s = ms / (min_nnt_rollup * 1000);
    long offset = 0;
    s *= min_nnt_rollup;

    // An unparseable _offset_seconds leaves the offset at 0.
    String _offset = options.get("_offset_seconds");
    if(_offset != null) {
      try { offset = Integer.parseInt(_offset); }
      catch(NumberFormatException e) { /* no-op */ }
    }

    q.put("period", ""+min_nnt_rollup);
    switch(winfunc) {
      case DERIVE:
        q.put("type", "derivative");
        break;
      case DERIVE_STDDEV:
        q.put("type", "derivative_stddev");
        break;
      case DERIVE_2:
        q.put("type", "derivative2");
        break;
      case DERIVE_2_STDDEV:
        q.put("type", "derivative2_stddev");
        break;
      case COUNTER:
        q.put("type", "counter");
        break;
      case COUNTER_STDDEV:
        q.put("type", "counter_stddev");
        break;
      case COUNTER_2:
        q.put("type", "counter2");
        break;
      case COUNTER_2_STDDEV:
        q.put("type", "counter2_stddev");
        break;
      case STDDEV:
        q.put("type", "stddev");
        break;
      // Any windowing function not listed asks for plain values.
      default:
        q.put("type", "value");
    }
    // Requests 900 seconds on either side of the shifted, aligned time; with s 1,000,080 and
    // offset 0 that is 999,180 to 1,000,980.
    q.put("start", ""+(s + offset - 900));
    q.put("end", ""+(s + offset + 900));
    // Options are copied last, so an option named period, type, start or end replaces the computed
    // value.
    for (Map.Entry<String, String> entry : options.entrySet()) {
      String key = entry.getKey();
      if(!key.equals("extension"))
        q.put(key, entry.getValue());
    }
  }
  public void refreshTransformValue(final UUID id,
                                    final String metric,
                                    final FaultRulesNumeric.WindowingFunction winfunc,
                                    final String transform,
                                    final Map<String, String> transformOptions,
                                    final long ms,
                                    final FetchWindow fw) {
    // The anonymous thread receives the arguments through setContext, which returns the thread so
    // that start can be chained.
    new Thread() {
      public UUID id;
      public String metric;
      public FaultRulesNumeric.WindowingFunction winfunc;
      public String transform;
      public Map<String, String> transformOptions;
      public long ms;
      public FetchWindow fw;
      public Thread setContext(UUID _id,
                               String _metric,
                               FaultRulesNumeric.WindowingFunction _winfunc,
                               String _transform,
                               Map<String, String> _options,
                               long _ms,
                               FetchWindow _fw) {
        this.id = _id;
        this.metric = _metric;
        this.winfunc = _winfunc;
        this.transform = _transform;
        this.ms = _ms;
        this.fw = _fw;
        this.transformOptions = _options;
        return this;
      }
      public void run() {
        long offset = 0;
        HashMap<String, String> q = SnowthTransformFetch.this.getTransformMap(id, metric, winfunc, transform, transformOptions, ms);
        // The offset is read back from the query map, where populateTransformMap copied it from
        // the options.
        String _offset = q.get("_offset_seconds");
        if(_offset != null) {
          try { offset = Integer.parseInt(_offset); }
          catch(NumberFormatException e) { /* no-op */ }
        }
        try {
          SnowthNumericExData[] rows = client.fetch_extension(id.toString(), metric,
                                                          SnowthTransformFetch.this.extension(transformOptions), q);
          for (int i = 0; i < rows.length; i++) {
            long w = rows[i].getWhence();
            // Undoes the request offset so points line up with the caller's time, then multiplies
            // by 1000 to match the millisecond ms input.
            w -= offset;
            fw.addTransformValue(w * 1000, getTransformValue().build(rows[i]));
          }
        } catch (SnowthClientException e) {
          Ernie.log("Problem loading metric: " + id + " : " + metric, "error");
          Ernie.logException(e);
        }
      }
    }.setContext(id, metric, winfunc, transform, transformOptions, ms, fw).start();
  }
}
