/*
 * Keeps numeric fault rules grouped by event-criteria id (ecid) and decides which rule in a group
 * fires for an incoming numeric metric. Each rule derives one value from the metric: the raw
 * value, a statistic from a NumericStatsWindow, a value fetched through a reflectively loaded
 * TransformFetch, or a per-ordering value carried by a transformed metric (CAQL transform rules).
 * update records a metric in a rule, and apply walks a group in insertion order and returns the
 * first rule whose value breaks its bounds or goes absent. Windows are shared through a static map
 * keyed by ecid and duration. The rules cache and the transform registry are static and set by
 * initialize, so initialize must run before getRules, getTransform and the other static lookups.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.StratconConfig;
import com.omniti.reconnoiter.event.NoitMetricGeneric;
import com.omniti.reconnoiter.event.NoitMetricNumeric;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rules are added by addRule. The first call to getRuleSets closes each ecid group with a
 * catch-all rule whose ordering is Integer.MAX_VALUE.
 */
public class FaultRulesNumeric extends FaultRules {
  /**
   * addRule maps the lower-case strings "average", "derive2_stddev" and so on to these constants,
   * and toJSON maps them back. NONE means the raw metric value is used and no window is kept.
   */
  public enum WindowingFunction {
    NONE, AVERAGE, STDDEV, DERIVE, DERIVE_STDDEV, COUNTER, COUNTER_STDDEV,
    DERIVE_2, DERIVE_2_STDDEV, COUNTER_2, COUNTER_2_STDDEV
  }
  /**
   * Inner (non-static) class, so its code reads the enclosing set's uuid_name, id and metric.
   * absence, priority, ordering, account_id, check_id and target are inherited from FaultRule.
   */
  public class FaultRuleNumeric extends FaultRule {
    public int event_criteria_id;
    /**
     * Latches: once ready() sets it to true, it is never cleared.
     */
    public boolean isReady = false;
    /**
     * Null for NONE rules and for CAQL transform rules. Otherwise it may be the same object held
     * by other rules with the same ecid and duration.
     */
    public NumericStatsWindow window;
    public BigDecimal min;
    public BigDecimal max;
    // SeeSnow Variables
    public NoitMetricNumeric last_seen_metric;
    /**
     * Null when the rule has no transform. addRule(ResultSet) also turns an empty column into
     * null.
     */
    public String transformName;
    public String transformOptions;
    /**
     * Parsed once in the constructor from transformOptions. It is an empty map when there are no
     * options and for CAQL transform rules.
     */
    public Map<String, String> transformOptionsMap;
    /**
     * Passed to TransformValue.transform to pick one part of the fetched transform.
     */
    public String transformSelection;
    /**
     * Kept even for CAQL transform rules, which never get a window.
     */
    protected WindowingFunction windowing_function;

    /**
     * Builds a display string for toHTML. For name "foo", options "a=1" and selection "x", the
     * result is "foo[a=1].x". With no options and no selection it is "foo[]". A null name gives
     * "".
     */
    public String transformString() {
      String suffix = "";
      if(transformName == null) return "";
      if(transformSelection != null) suffix="." + transformSelection;
      return transformName + "["+(transformOptions==null ? "" : transformOptions)+"]" + suffix;
    }
    //Duration (seconds)
    private int windowing_duration = 0;
    /**
     * Copied from the window, which may be shared. A rule attached to a window that already exists
     * therefore inherits that window's age, and it can become ready sooner than the full duration.
     */
    public long window_creation_time = 0;
    /**
     * Compared with the transformId argument, which addRule(ResultSet) reads from the transform_id
     * column.
     */
    public static final String CAQL_TRANSFORM_IDENTIFIER = "caql-transform";
    public boolean isCaqlTransformRule = false;

    /**
     * Either marks the rule as a CAQL transform, or attaches it to a window when a windowing
     * function is set. Then it copies the shared fields and records a trace event.
     */
    public FaultRuleNumeric(int ecid,  
                            WindowingFunction f, int duration,
                            BigDecimal min, BigDecimal max,
                            String transformName, String transformOptions, String transformSelection,
                            String transformId,
                            int absence,
                            int priority, int ordering,
                            int account_id, int check_id, String target) {

				// CAQL transform rules get no window
				if(CAQL_TRANSFORM_IDENTIFIER.equals(transformId)) {
					// CAQL transform rules skip the window block entirely, so window stays null
					// and windowing_duration stays 0.
					this.isCaqlTransformRule = true;
					// Forcing absence to 0 also keeps these rules out of getAbsenceDelays and out
					// of the absence branch in apply.
					this.absence = 0; //Disabled absence runs on caql transform rules.  These have to be handled at the apply level
					// parseQS(null) returns an empty map, so transformOptionsMap is never null,
					// even on this path.
					this.transformOptionsMap = parseQS(null);
        } else {
          // A NONE rule gets no window, so update pushes nothing for it and getWindowedValue
          // returns the raw value.
          if(f != WindowingFunction.NONE) {
            windowing_duration = duration;
            // windows is keyed by ecid and then by duration in seconds. Two rules with the same
            // ecid and the same duration share one window even if their functions differ, for
            // example AVERAGE and STDDEV over 300 seconds.
            if(!FaultRulesNumeric.windows.containsKey(ecid)) {
              // NumericStatsWindow takes milliseconds. A duration of 300 seconds becomes 300000.
              window = new NumericStatsWindow(duration * 1000);
              HashMap<Integer, NumericStatsWindow>duration_map = new HashMap<Integer, NumericStatsWindow>();
              duration_map.put(duration, window);
              FaultRulesNumeric.windows.put(ecid, duration_map);
            } else {
              HashMap<Integer, NumericStatsWindow>duration_map = FaultRulesNumeric.windows.get(ecid);
              if(!duration_map.containsKey(duration)) {
                window = new NumericStatsWindow(duration * 1000);
                duration_map.put(duration, window);
                FaultRulesNumeric.windows.put(ecid, duration_map);
              }
              else {
                // Reuses the window that an earlier rule with this ecid and duration created.
                window = duration_map.get(duration);
              }
            }
            // ready() measures the warm-up from this timestamp, not from when this rule was built.
            window_creation_time = window.getCreationTime();
          }
					// Only non-CAQL rules keep their absence window. A non-zero value makes apply
					// fire this rule when its value is null.
					this.absence = absence;
          this.transformOptionsMap = parseQS(transformOptions);
        }
        event_criteria_id = ecid;
        windowing_function = f;
        this.min = min;
        this.max = max;
        this.transformName = transformName;
        this.transformOptions = transformOptions;
        this.transformSelection = transformSelection;
        this.priority = priority;
        this.ordering = ordering;
        this.account_id = account_id;
        this.check_id = check_id;
        this.target = target;

  			// Tracing failures are swallowed so that building a rule never fails because of
  			// logging.
  			try {
					Ernie.trace.ruleCreate(FaultRulesNumeric.this.uuid_name,this.ordering,this.isCaqlTransformRule);
				} catch(Exception any) { }

    }

    /**
     * NONE rules are ready at once. Windowed rules become ready once strictly more than
     * windowing_duration seconds have passed since the window was created. For example, with a
     * duration of 60 and a window created at t0 ms, the check is now - 60000 > t0. A CAQL
     * transform rule with a non-NONE function has duration 0 and creation time 0, so it passes on
     * the first call.
     */
    public boolean ready() {
      /* Fast out */
      if(isReady) return true;

      if(windowing_function == WindowingFunction.NONE)
        isReady = true;
      else {
        if((new Date().getTime() - (windowing_duration * 1000)) > window_creation_time) 
          isReady = true;
      }
      return isReady;
    }

    /**
     * There are four cases. A CAQL rule given a transformed metric records it. A plain rule given
     * a plain metric records it and pushes it into its window. A CAQL rule given a plain metric,
     * or a plain rule given a transformed metric, is ignored, and last_seen_metric is left
     * unchanged.
     */
    public void update(NoitMetricNumeric n) {
			boolean isTransformedMetric = n instanceof NoitMetricNumericTransformed;

			// In the case of CAQL transform rules, we need to cleanly handle transformed metrics.
			// Others we will handle windowing on the front end. 
			
			if(isCaqlTransformRule || isTransformedMetric) {

				// Now we try to verify this metric should be allowed to update this rule
				if(isCaqlTransformRule && isTransformedMetric) {

					// CAQL transform rule AND transformed metric -> allow
					last_seen_metric = n;
					try {
						Ernie.trace.ruleUpdate(FaultRulesNumeric.this.uuid_name,this.ordering,this.isCaqlTransformRule,isTransformedMetric,String.valueOf(getValue(n)));
					} catch(Exception e2) { /** Logging fail - do NOT stop event processing! **/ }

				} 

			} else {
				// Basic stats /seesnow rule value update for non-windowing rules (ie 'if value > 100')
				// If this rule isn't a caql transform and it isn't a transformed metric - do as you wish

				last_seen_metric = n;
				// Window is null for NONE rules. When rules share a window, each of those rules
				// pushes the metric it receives.
				if(window != null) {
					window.push(n);
				}

				try {
					Ernie.trace.ruleUpdate(FaultRulesNumeric.this.uuid_name,this.ordering,this.isCaqlTransformRule,isTransformedMetric,String.valueOf(getValue(n)));
				} catch(Exception e2) { /** Logging fail - do NOT stop event processing! **/ }
			}
    }

    /**
     * Returns null for a null metric. For any function other than NONE the result comes from the
     * window, not from n; a CAQL transform rule has no window and so no windowed value.
     */
    public Double getWindowedValue(NoitMetricNumeric n) {
      // A null metric is what getValue() passes when update has never recorded one, so nothing is
      // computed.
      if(n == null) return null;
      // Covers CAQL transform rules built with a non-NONE function, which have no window to read.
      if(window == null && windowing_function != WindowingFunction.NONE) return null;
      switch(windowing_function) {
        case NONE:
          return n.getValue();
        case AVERAGE:
          return window.average();
        case STDDEV:
          return window.stddev();
        case DERIVE:
          return window.derivative();
        case DERIVE_STDDEV:
          return window.derivative_stddev();
        case COUNTER:
          return window.counter_derivative();
        case COUNTER_STDDEV:
          return window.counter_derivative_stddev();
        case DERIVE_2:
          return window.derivative2();
        case DERIVE_2_STDDEV:
          return window.derivative2_stddev();
        case COUNTER_2:
          return window.counter_derivative2();
        case COUNTER_2_STDDEV:
          return window.counter_derivative2_stddev();
        // Every constant is listed above, so this branch is only reached if a new constant is
        // added to the enum and not handled here.
        default:
          return n.getValue();
      }
    }

    /**
     * Returns the fetched TransformValue object itself rather than a transformed number.
     * toJSON(eh) uses it for its details. The result is null when there is no transform name, the
     * transform class cannot be loaded, the windowed value is null, or the fetch throws.
     */
    public TransformValue getSnowthTransformValue(NoitMetricNumeric n) {
      TransformValue p = null;
      Double value = getWindowedValue(n);
      if(transformName != null) {
        Double orig_value = value;
        value = null;

        // Resolved by name on each call. A missing class is retried every time because
        // loadTransform caches only successful loads.
        TransformFetch transform = FaultRulesNumeric.getTransform(transformName);
        if(transform != null) {
          if(orig_value != null) {
            try {
              Date now = new Date();
              // The fetch is keyed by the enclosing set's id and metric, the windowing function,
              // the transform name and options, and the current time in milliseconds.
              p = transform.optimisticFetch(FaultRulesNumeric.this.id, FaultRulesNumeric.this.metric, windowing_function, transformName, transformOptionsMap, now.getTime());

            } catch (Exception e) {
              Ernie.logException(e);
            }
          }
        }
      }

      return p;
    }

    /**
     * A transformed metric carries one value per rule ordering, and this rule reads the entry for
     * its own ordering. Non-CAQL rules always get null.
     */
    public Double getCaqlTransformValue(NoitMetricNumeric n) {
      if(isCaqlTransformRule) {
        if(n instanceof NoitMetricNumericTransformed) {
          NoitMetricNumericTransformed nmt = (NoitMetricNumericTransformed) n;
          return nmt.getTransform(this.ordering);
        }
        // Fall back to the last transformed metric seen by update
        if(last_seen_metric != null && last_seen_metric instanceof NoitMetricNumericTransformed) {
          NoitMetricNumericTransformed nmt = (NoitMetricNumericTransformed) last_seen_metric;
          return nmt.getTransform(this.ordering);
        }
      }
      return null;
    }

    /**
     * The CAQL path wins first, then the transform path, and otherwise the plain windowed or raw
     * value. On the transform path any failure yields null, and in apply a null value is what lets
     * an absence rule fire.
     */
    public Double getValue(NoitMetricNumeric n) {
			// The CAQL transform method
			if(isCaqlTransformRule) return getCaqlTransformValue(n);

			// The SeeSnow transform method

      if(transformName != null) {
        // The windowed value is transformed below. If it is null, nothing is fetched.
        Double orig_value = getWindowedValue(n);
        TransformFetch transform = FaultRulesNumeric.getTransform(transformName);
        if(transform != null) {
          if(orig_value != null) {
            try {
              Date now = new Date();
              TransformValue p = transform.optimisticFetch(FaultRulesNumeric.this.id, FaultRulesNumeric.this.metric, windowing_function, transformName, transformOptionsMap, now.getTime());
              // No fetched transform means no value, so apply skips the rule, or fires it if it is
              // an absence rule.
              if(p == null) return null;
              // The transform combines the windowed value with the fetched data, narrowed by
              // transformSelection.
              return p.transform(orig_value, transformSelection);
            } catch(Exception e) {
              Ernie.logException(e);
            }
          } 
        }
        // Reached when the transform cannot be loaded, the windowed value is null, or the fetch or
        // transform threw.
        return null;
      }

      return getWindowedValue(n);
    }

    /**
     * Evaluates against the stored metric. The result is null until update has recorded one.
     */
    public Double getValue() {
      return getValue(this.last_seen_metric);
    }

    /**
     * Reports only one criterion. min takes precedence over max, and max over absence, even though
     * apply checks min and max together. When none of these is set and the rule is not the
     * catch-all, there is no "rule" key.
     */
    public JSONObject toJSON() {
      JSONObject jo = new JSONObject();
      try {
        if(this.transformName != null) {
          jo.put("transform", this.transformName);
          jo.put("transform_options", this.transformOptionsMap);
          jo.put("transform_selection", this.transformSelection);
        }
        // Integer.MAX_VALUE ordering marks the catch-all rule added by appendFallbacks.
        if(this.getOrdering() == Integer.MAX_VALUE) {
          jo.put("rule", "clear");
          jo.put("criteria", JSONObject.NULL);
        } else {
          if(this.min != null) {
            jo.put("rule", "minimum");
            jo.put("criteria", this.min);
          } else if(this.max != null) {
            jo.put("rule", "maximum");
            jo.put("criteria", this.max);
          } else if(this.absence > 0) {
            jo.put("rule", "absence");
            jo.put("criteria", this.absence);
          }
        }
        switch(this.windowing_function) {
          case NONE:
            jo.put("windowing_function", JSONObject.NULL);
            break;
          case AVERAGE:
            jo.put("windowing_function", "average");
            break;
          case STDDEV:
            jo.put("windowing_function", "stddev");
            break;
          case DERIVE:
            jo.put("windowing_function", "derive");
            break;
          case DERIVE_STDDEV:
            jo.put("windowing_function", "derive_stddev");
            break;
          case COUNTER:
            jo.put("windowing_function", "counter");
            break;
          case COUNTER_STDDEV:
            jo.put("windowing_function", "counter_stddev");
            break;
          case DERIVE_2:
            jo.put("windowing_function", "derive2");
            break;
          case DERIVE_2_STDDEV:
            jo.put("windowing_function", "derive2_stddev");
            break;
          case COUNTER_2:
            jo.put("windowing_function", "counter2");
            break;
          case COUNTER_2_STDDEV:
            jo.put("windowing_function", "counter2_stddev");
            break;
        }
        // Windowing_duration is 0 for NONE rules and for CAQL transform rules.
        jo.put("windowing_duration", this.windowing_duration);
      }
      catch(JSONException je) {
        Ernie.logException(je);
      }
      return jo;
    }
  }
  /**
   * Static, so windows are shared by every FaultRulesNumeric instance and survive a purge of the
   * cached rule sets. Nothing in this class removes entries.
   */
  private static HashMap<Integer, HashMap<Integer,NumericStatsWindow> > windows = new HashMap<Integer, HashMap<Integer, NumericStatsWindow>>();
  /**
   * Stored by initialize and passed to every transform constructor in loadTransform.
   */
  private static StratconConfig _saved_conf;

  /**
   * Maps an ecid to its rules in the order they were added. apply evaluates them in that same
   * order, so the order of addRule calls decides precedence.
   */
  private HashMap<Integer, LinkedList<FaultRuleNumeric> > rulesets;
  /**
   * Creates and stores an empty list on a miss. Even a lookup through apply(m, ecid) therefore
   * registers the ecid.
   */
  protected LinkedList<FaultRuleNumeric> rulesForEcID(int ecid) {
    LinkedList<FaultRuleNumeric> rules;
    rules = rulesets.get(ecid);
    if(rules == null) {
      rules = new LinkedList<FaultRuleNumeric>();
      rulesets.put(ecid, rules);
    }
    return rules;
  }
  /**
   * Order is used as a list index, not matched against the rule's ordering field. LinkedList.get
   * throws IndexOutOfBoundsException when the index is out of range.
   */
  public FaultRuleNumeric ruleForEcIDbyOrdering(int ecid, int order) {
    LinkedList<FaultRuleNumeric> rules;
    rules = rulesets.get(ecid);
    if(rules != null) return rules.get(order);
    return null;
  }

  /**
   * Decodes an a=1&b=x%20y style string into an insertion-ordered map, here {a=1, b=x y}. Pieces
   * with no '=' or with '=' at position 0 are dropped. "k=" gives k mapped to "". A repeated key
   * keeps its first position but takes the last value.
   */
  private static Map<String, String> parseQS(String qs) {
    Map<String, String>query_pairs = new LinkedHashMap<String, String>();
    if(qs == null) return query_pairs;
    try {
      String[] pairs = qs.split("&");
      for(String pair : pairs) {
        int idx = pair.indexOf("=");
        if(idx > 0) {
          query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx+1), "UTF-8"));
        }
      }
    } 
    catch (UnsupportedEncodingException e) { }
    return query_pairs;
  }
  /**
   * Returns without adding anything when Ernie.handleAccount rejects the account. An unrecognised
   * or null function name becomes NONE, for example "avg" gives NONE. The new rule goes at the end
   * of the ecid's list.
   */
  public void addRule(int ecid, BigDecimal min, BigDecimal max,
                      String transformName, String transformOptions, String transformSelection,
                      String transformId,
                      int absence,
                      String wf, int wd, int priority, int ordering, 
		                  int account_id, int check_id, String target) {
    WindowingFunction f;
    if(!Ernie.handleAccount(account_id)) return;
    LinkedList<FaultRuleNumeric> rules = rulesForEcID(ecid);
    if(wf == null) f = WindowingFunction.NONE;
    else if (wf.equals("average"))  f = WindowingFunction.AVERAGE;
    else if (wf.equals("stddev"))   f = WindowingFunction.STDDEV;
    else if (wf.equals("derive"))   f = WindowingFunction.DERIVE;
    else if (wf.equals("derive_stddev")) f = WindowingFunction.DERIVE_STDDEV;
    else if (wf.equals("counter"))  f = WindowingFunction.COUNTER;
    else if (wf.equals("counter_stddev")) f = WindowingFunction.COUNTER_STDDEV;
    else if (wf.equals("derive2"))  f = WindowingFunction.DERIVE_2;
    else if (wf.equals("derive2_stddev")) f = WindowingFunction.DERIVE_2_STDDEV;
    else if (wf.equals("counter2")) f = WindowingFunction.COUNTER_2;
    else if (wf.equals("counter2_stddev")) f = WindowingFunction.COUNTER_2_STDDEV;
    else f  = WindowingFunction.NONE;

		// Set hasAbsence if any of these rules has an absence window

    if (absence != 0) this.hasAbsence = true;
    FaultRuleNumeric rule = new FaultRuleNumeric(ecid,
                                                 f, wd,
                                                 min, max,
                                                 transformName, transformOptions, transformSelection,
                                                 transformId,
                                                 absence,
                                                 priority, ordering,
                                                 account_id, check_id, target);
    // Appended after any fallback already added. Rules added after getRuleSets has run therefore
    // come after the catch-all and are never reached in apply, because the catch-all has no bounds
    // and is returned when nothing fires.
    rules.add(rule);
  }
  // Creates an empty rule list for the ecid
  public void addRule(int ecid) {
    // Rows with rule_count 0 come through here. An ecid with an empty list gets no fallback,
    // because getFirst throws in appendFallbacks, and apply returns null for it.
    rulesForEcID(ecid);
  }
  /**
   * Also overwrites this set's account_id with the row's value before the account check.
   */
  @Override
  public void addRule(ResultSet rset) throws SQLException {
    String transformName = null;
    String transformOptions = null;
    String transformSelection = null;
    int rulecount = rset.getInt("rule_count");
    account_id = rset.getInt("account_id");
    if(!Ernie.handleAccount(account_id)) return;
    // A row with no rules still registers its ecid, so it appears in toJSON and toHTML.
    if(rulecount == 0) {
      addRule(rset.getInt("event_criteria_id"));
    } else {
      try {
        transformName = rset.getString("transform");
        // wasNull is checked first, so a SQL NULL never reaches equals. An empty string is treated
        // the same as NULL.
        if(rset.wasNull() || transformName.equals("")) {
          transformName = null;
        }
        transformOptions = rset.getString("transform_options");
        if(rset.wasNull() || transformOptions.equals("")) {
          transformOptions = null;
        }
        transformSelection = rset.getString("transform_selection");
        if(rset.wasNull() || transformSelection.equals("")) {
          transformSelection = null;
        }
      } catch(SQLException e) {
        // It is possible we just don't have the columns
      }
      // absence_window is used only when the boolean absence column is true. Otherwise it is 0,
      // which disables absence handling.
      addRule(rset.getInt("event_criteria_id"),
              rset.getBigDecimal("minimum"),
              rset.getBigDecimal("maximum"),
              transformName, transformOptions, transformSelection,
              rset.getString("transform_id"),
              (rset.getBoolean("absence") == true) ? rset.getInt("absence_window") : 0,
              rset.getString("windowing_function"),
              rset.getInt("windowing_duration"),
              rset.getInt("priority"),
              rset.getInt("ordering"),
							rset.getInt("account_id"),
							rset.getInt("check"),
							rset.getString("target"));
    }
  }

  public FaultRulesNumeric(String uuid, String name) {
    super(uuid, name);
    // Only this constructor creates rulesets. With the no-argument constructor it stays null.
    rulesets = new HashMap<Integer, LinkedList<FaultRuleNumeric> >();
  }

  public FaultRulesNumeric() { }

  /**
   * Makes appendFallbacks run once per instance.
   */
  private boolean hasFallbacks = false;
  /**
   * Gives each non-empty group whose last rule lacks ordering Integer.MAX_VALUE a catch-all rule.
   * That rule has no bounds, transform, window or absence, its priority and ordering are
   * Integer.MAX_VALUE, and it copies account, check and target from the group's first rule.
   * Because apply returns the last rule when nothing fires, the catch-all becomes the default
   * result.
   */
  protected void appendFallbacks() {
    if (hasFallbacks) return;
    for (Map.Entry<Integer, LinkedList<FaultRuleNumeric>> entry : rulesets.entrySet()) {
      Integer ecid = entry.getKey();
      LinkedList<FaultRuleNumeric> rules = entry.getValue();
      try {
				FaultRuleNumeric first_rule = rules.getFirst();
        FaultRuleNumeric last_rule = rules.getLast();

        if (last_rule.getOrdering() != Integer.MAX_VALUE) {
          // rulesForEcID finds the existing list for this ecid, so only the list grows and the map
          // being iterated is not structurally changed.
          addRule(ecid, null, null, null, null, null, null, 0, null, 0,
              Integer.MAX_VALUE, Integer.MAX_VALUE,
              first_rule.account_id,
              first_rule.check_id,
              first_rule.target);
        }
      } catch (NoSuchElementException e) { }
    }
    hasFallbacks = true;
  }
  /**
   * The first call appends the fallbacks before handing out the live map, so callers see and can
   * change the stored lists.
   */
  public HashMap<Integer, LinkedList<FaultRuleNumeric> > getRuleSets() {
    appendFallbacks();
    return rulesets;
  }

  private static FaultRulesCache<FaultRulesNumeric> cache;
  /**
   * Keyed by the name passed to loadTransform, before any package prefix is added.
   */
  private static HashMap<String, TransformFetch> transforms;
  public static FaultRulesNumeric getRules(String uuid, String name) {
    return cache.getRules(uuid, name);
  }

  /**
   * Walks the rules in order and skips any that are not ready. An absence rule fires on a null
   * value. Other null values are skipped. A bounded rule fires when its value is below min or
   * above max. If nothing fires, the last rule in the list is returned, which is the catch-all
   * after appendFallbacks, or null for an empty list.
   */
  public FaultRuleNumeric apply(NoitMetricNumeric m, LinkedList<FaultRuleNumeric> rules) {
    FaultRuleNumeric last_rule = null;

    apply_count++;
    rr.set("numeric_apply", apply_count);
    // The counter has already been incremented, so calls with a null list are still counted.
    if(rules == null) return null;

    for(FaultRuleNumeric rule : rules) {
      last_rule = rule;
      if(rule.ready()) {
        Double value = rule.getValue(m);
        try {
					Ernie.trace.ruleApply(uuid_name, rule.ordering, rule.isCaqlTransformRule, m instanceof NoitMetricNumericTransformed,m.getPrefix(),String.valueOf(value));
				} catch (Exception e2) {}

        // Checked before the null skip below. Otherwise a null value would move on to later rules,
        // and the absence rule could never be the one returned.
        if(rule.absence != 0) {
          // Null value here is only possible on transform sections where the section is not present
          // If this is the absence rule, when a null transform value is returned, we fire.
          // If we did this further down, the rule would not actually fire because we would try another rule first

          if(value == null) return rule;
        }
				// We shouldn't fire a rule if the value is null - it's either a general darkness registered by an absence rule
				// Or, a transform returned null which could happen even if the metric we're inspecting has a value (seesnow)
        if (value == null) continue;
        // Example with min 10 and value 7.5: 10 compareTo 7.5 is positive, so the rule fires. A
        // value exactly equal to min or max does not fire.
        if (rule.min != null || rule.max != null) {
          try {
            // new BigDecimal(double) throws for NaN and infinite values, and the exception is
            // swallowed here.
            BigDecimal vbig = new BigDecimal(value);
            if (rule.min != null && rule.min.compareTo(vbig) > 0) return rule;
            if (rule.max != null && rule.max.compareTo(vbig) < 0) return rule;
          } catch(Exception e) {
          }
          // Comparing as doubles still decides infinite values, for example +Infinity against max
          // 100 fires. NaN compares false both ways and never fires.
          try {
            if(rule.min != null && value < rule.min.doubleValue())
              return rule;
            if(rule.max != null && value > rule.max.doubleValue())
              return rule;
          } catch(Exception e) { }
        }
      }
    }
    return last_rule;
  }
  /**
   * An unknown ecid gets an empty list through rulesForEcID, so the result is null.
   */
  public FaultRuleNumeric apply(NoitMetricNumeric m, Integer ecid) {
    LinkedList<FaultRuleNumeric> rules;
    rules = rulesForEcID(ecid);
    return apply(m, rules);
  }

  /**
   * Collects each distinct positive absence window from every group of the cached set for this
   * metric's uuid and name, in ascending order thanks to the TreeSet. The result is empty when
   * nothing is cached.
   */
  public static Set<Integer> getAbsenceDelays(NoitMetricGeneric m) {
    String id = m.getUuid();
    String name = m.getName();
    FaultRulesNumeric r;
    r = cache.getRules(id, name);
    TreeSet<Integer> delays = new TreeSet<Integer>();
    if(r == null) return delays;
    for(LinkedList<FaultRuleNumeric> rules : r.rulesets.values()) {
      for(FaultRuleNumeric rule : rules) {
        if(rule.absence > 0 && !delays.contains(rule.absence))
          delays.add(rule.absence);
      }
    }
    return delays;
  }
  /**
   * Replaces the cache and empties the transform registry, so transforms loaded earlier are loaded
   * again on next use.
   */
  public static void initialize(StratconConfig conf) {
    _saved_conf = conf;
    cache = new FaultRulesCache<FaultRulesNumeric>(_saved_conf, FaultRulesNumeric.class);
    transforms = new HashMap<String,TransformFetch>();
    return;
  }
  /**
   * A bare name is looked up in the transforms package, so "Foo" becomes
   * net.fenletra.ernie.transforms.Foo. A dotted name is used as given. The class needs a
   * constructor taking StratconConfig. Any failure is logged and null is returned, with nothing
   * cached.
   */
  public static TransformFetch loadTransform(String classname) {
    String classToLoad = classname;
    Class clazz;
    try {
      if(!classToLoad.contains(".")) classToLoad = "net.fenletra.ernie.transforms." + classToLoad;
      clazz = Class.forName(classToLoad);
    } catch (ClassNotFoundException e) {
      Ernie.logException(e);
      return null;
    }
    Constructor <TransformFetch> con;
    try {
      con = clazz.getDeclaredConstructor(StratconConfig.class);
    } catch (NoSuchMethodException e) {
      Ernie.logException(e);
      return null;
    }
    TransformFetch tf;
    try {
      tf = con.newInstance(_saved_conf);
    } catch (InstantiationException e) {
      Ernie.logException(e);
      return null;
    } catch (IllegalAccessException e) {
      Ernie.logException(e);
      return null;
    } catch (InvocationTargetException e) {
      Ernie.logException(e);
      return null;
    }
    // Cached under the name as passed, matching the key getTransform looks up.
    transforms.put(classname, tf);
    return tf;
  }
  public static TransformFetch getTransform(String name) {
    TransformFetch tf;
    tf = transforms.get(name);
    if(tf == null) tf = loadTransform(name);
    return tf;
  }
  public static Enumeration<String> positiveCacheContents() {
    return cache.positiveCacheContents();
  }
  public static int purge(String uuid, String name) {
    return cache.purge(uuid, name);
  }
  public static int purge() {
    return cache.purge();
  }
  /**
   * True whenever the cache returns a rule set for this id and name, even one with no rules.
   */
  public static boolean hasRules(String id, String name) {
    if(cache.getRules(id, name) == null) return false;
    return true;
  }
  /**
   * Emits one object per ecid with its processor state and, per rule, its current and windowed
   * value, its window and any transform details. All of these are computed from last_seen_metric,
   * so this can trigger transform fetches. Each object is appended before it is filled, so a
   * JSONException leaves a partly filled entry in place.
   */
  public JSONArray toJSON(ErnieEventHandler eh) throws IOException {
    JSONArray rset = new JSONArray();
    for (Map.Entry<Integer, LinkedList<FaultRuleNumeric>> entry : rulesets.entrySet()) {
      try {
      Integer ecid = entry.getKey();
      LinkedList<FaultRuleNumeric> rules = entry.getValue();
      EventProcessor ep = eh.getProcessor();
      EventProcessor.EventCriteriaInfo eci = null;
      JSONObject obj = new JSONObject();
      rset.put(obj);
      obj.put("ecid", ecid);
      if(ep != null) 
        eci = ep.getState(ecid);
      if(eci != null) obj.put("state", eci.toJSON());
      if(rules == null) continue;
      JSONArray jrules = new JSONArray();
      for(FaultRuleNumeric r : rules) {
        JSONObject jr;
        jr = r.toJSON();
        jr.put("value", r.getValue());
        jr.put("windowed_value", r.getWindowedValue(r.last_seen_metric));
        jr.put("window", r.window != null ? r.window.asJSON() : JSONObject.NULL);
        if(r.transformName != null) {
          TransformValue tv = r.getSnowthTransformValue(r.last_seen_metric);
          // The key "tranform_details" is written exactly as spelled here, and readers of this
          // JSON must use it.
          jr.put("tranform_details", tv == null ? JSONObject.NULL : tv.toJSON());
        }
        jrules.put(jr);
      }
      obj.put("rules", jrules);
      } catch (JSONException je) { };
    }
    return rset;
  }
  /**
   * Prints the same per-ecid data as an HTML table. Values are concatenated as strings, so a null
   * value, min or max prints as "null".
   */
  @Override
  public void toHTML(ServletOutputStream o, ErnieEventHandler eh) throws IOException {
    for (Map.Entry<Integer, LinkedList<FaultRuleNumeric>> entry : rulesets.entrySet()) {
      Integer ecid = entry.getKey();
      LinkedList<FaultRuleNumeric> rules = entry.getValue();
      EventProcessor ep = eh.getProcessor();
      EventProcessor.EventCriteriaInfo eci = null;
      o.print("<h3> ECID: " + ecid +"</h3>\n");
      if(ep != null) eci = ep.getState(ecid);
      if(eci != null) o.print(eci.toHTML());
      if(rules == null) continue;
      o.print("<table border='1'><thead><tr><th>ordering</th><th>absence_window</th><th>priority</th><th>value</th><th>min</th><th>max</th><th>transform</th><th>win_func</th><th>win_duration</th><th>window info</th></tr></thead><tbody>");
      for(FaultRuleNumeric r : rules) {
        o.print("<tr>");
        o.print("<td valign='top'>" + r.ordering + "</td>");
        o.print("<td valign='top'>" + r.absence + "</td>");
        o.print("<td valign='top'>" + r.priority + "</td>");
        o.print("<td valign='top'>" + r.getValue() + "</td>");
        o.print("<td valign='top'>" + r.min + "</td>");
        o.print("<td valign='top'>" + r.max + "</td>");
        o.print("<td valign='top'>" + r.transformString() + "</td>");
        o.print("<td valign='top'>" + r.windowing_function + "</td>");
        o.print("<td valign='top'>" + r.windowing_duration + "</td>");
        o.print("<td valign='top'>" + (r.window == null ? "none" : r.window.toHTML()) + "</td>");
        o.print("</tr>\n");
      }
      o.print("</tbody></table>\n");
    }
  }
}
