/*
 * Holds the text-metric fault rules for one check uuid and metric name, grouped by event criteria
 * id into lists kept in insertion order, and renders them as HTML or JSON. Database rows enter
 * through addRule(ResultSet), which passes them on to the full addRule. The first rule in any list
 * also brings a catch-all clear rule at ordering Integer.MAX_VALUE. Static lookups go through one
 * shared FaultRulesCache, which initialize must create before getRules, hasRules, purge or
 * getAbsenceDelays are called. Each rule's last_value is reported next to its criteria in the JSON
 * output.
 */
package net.fenletra.ernie;

import com.omniti.reconnoiter.StratconConfig;
import com.omniti.reconnoiter.event.NoitMetricGeneric;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaultRulesText extends FaultRules {
  /**
   * toJSON reports at most one criterion per rule, picked in the fixed order onChange, match,
   * not_match, exact_match, not_exact_match, absence.
   */
  public class FaultRuleText extends FaultRule {
    public String last_value;
    public boolean onChange;
    public Pattern  match;
    public Pattern  not_match;
    public String exact_match;
    public String not_exact_match;

    public String getValue() { return last_value; }

    public JSONObject toJSON() {
      JSONObject jo = new JSONObject();
      try {
        // The clear rule added by addRule has ordering Integer.MAX_VALUE and no criteria, so none
        // of the branches below overwrite its "clear" entry. A rule with that ordering that does
        // have a criterion gets its rule key replaced by that criterion.
        if(getOrdering() == Integer.MAX_VALUE) {
          jo.put("rule", "clear");
          jo.put("criteria", JSONObject.NULL);
        }
        if(onChange) {
          jo.put("rule", "onchange");
          jo.put("criteria", onChange);
        } else if(match != null) {
          jo.put("rule", "match");
          jo.put("criteria", match);
        } else if(not_match != null) {
          jo.put("rule", "not_match");
          jo.put("criteria", not_match);
        } else if(exact_match != null) {
          jo.put("rule", "exact_match");
          jo.put("criteria", exact_match);
        } else if(not_exact_match != null) {
          jo.put("rule", "not_exact_match");
          jo.put("criteria", not_exact_match);
        } else if(absence > 0) {
          jo.put("rule", "absence");
          jo.put("criteria", absence);
        }
      }
      catch (JSONException je) { Ernie.logException(je); }
      return jo;
    }
  }

  public FaultRulesText() { }

  public FaultRulesText(String uuid, String name) {
    super(uuid, name);
    hasOnChange = false;
    rulesets = new HashMap<Integer, LinkedList<FaultRuleText> >();
  }

  /**
   * Creates and stores an empty list the first time an ecid is used, so callers can append to the
   * result without checking for null.
   */
  protected LinkedList<FaultRuleText> rulesForEcID(int ecid) {
    LinkedList<FaultRuleText> rules;
    rules = rulesets.get(ecid);
    if(rules == null) {
      rules = new LinkedList<FaultRuleText>();
      rulesets.put(ecid,rules);
    }
    return rules;
  }

  public void addRule(int ecid, String regex, String not_regex, String exact_match, String not_exact_match, boolean onChange, int absence,
			     int priority, int ordering, int account_id, int check_id, String target) {
    // Rules for accounts this process does not handle are dropped before any state changes.
    if(Ernie.handleAccount(account_id) == false) return;

    LinkedList<FaultRuleText> rules = rulesForEcID(ecid);
    FaultRuleText rule = new FaultRuleText();
    rule.onChange = onChange;
    if(onChange) hasOnChange = true;
    // A regex that fails to compile is logged and leaves the pattern null, so the rule is stored
    // without that criterion.
    try {
      if (regex != null)
	rule.match = Pattern.compile(regex);
    } catch(Exception e) { Ernie.logException(e); }
    try {
      if (not_regex != null)
	rule.not_match = Pattern.compile(not_regex);
    } catch(Exception e) { Ernie.logException(e); }
    rule.exact_match = exact_match;
    rule.not_exact_match = not_exact_match;
    rule.absence = absence;
    // Only a nonzero absence window raises hasAbsence here; the clear rule passes 0 and so never
    // raises it.
    if(absence != 0) hasAbsence = true;
    rule.priority = priority;
    rule.ordering = ordering;
    rule.account_id = account_id;
    rule.check_id = check_id;
    rule.target = target;
    rules.add(rule);
    // Example: the first rule for ecid 7 makes the list size 1, so the recursive call appends a
    // clear rule with priority and ordering Integer.MAX_VALUE and no criteria. That call sees size
    // 2 and stops, and later rules for ecid 7 are appended after the clear rule.
    if(rules.size() == 1) {
      // If this is the first rule added, put a bogus rule to clear at
      // the ordering point of infinity.
      addRule(ecid, null, null, null, null, false, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, account_id, check_id, target);
    }
  }

  public void addRule(int ecid) {
    /* Ensures a rule set exists for ecid, even one without rules. */
    rulesForEcID(ecid);
  }

  /**
   * A rule_count of 0 only registers the ecid with an empty list; otherwise the row's columns
   * become one rule. account_id is stored on this instance before the account check, so it is set
   * even when the row is skipped.
   */
  public void addRule(ResultSet rset) throws SQLException {
    int rulecount = rset.getInt("rule_count");
    account_id = rset.getInt("account_id");
    if(Ernie.handleAccount(account_id) == false) return;
    if(rulecount == 0) {
      addRule(rset.getInt("event_criteria_id"));
    }
    else {
      addRule(rset.getInt("event_criteria_id"),
	      rset.getString("match"),
	      rset.getString("not_match"),
	      rset.getString("exact_match"),
	      rset.getString("not_exact_match"),
	      rset.getBoolean("onchange"),
	      (rset.getBoolean("absence") ?
	       rset.getInt("absence_window") : 0),
	      rset.getInt("priority"),
	      rset.getInt("ordering"),
	      rset.getInt("account_id"),
	      rset.getInt("check"),
	      rset.getString("target"));
    }
  }

  /**
   * Collects the distinct positive absence windows from every rule set for the metric's uuid and
   * name, sorted ascending by the TreeSet. For example, windows 300, 60, 300 and 0 give [60, 300].
   * A metric with no cached rules yields an empty set.
   */
  public static Set<Integer> getAbsenceDelays(NoitMetricGeneric m) {
    String id = m.getUuid();
    String name = m.getName();
    FaultRulesText r;

    r = cache.getRules(id, name);
    TreeSet<Integer> delays = new TreeSet<Integer>();
    if(r == null) return delays;
    for(LinkedList<FaultRuleText> rules : r.rulesets.values()) {
      Iterator<FaultRuleText> i = rules.iterator();
      while(i.hasNext()) {
        FaultRuleText rule = i.next();
        if (rule.absence > 0 && !delays.contains(rule.absence))
          delays.add(rule.absence);
      }
    }
    return delays;
  }

  /**
   * Shared by every static lookup and assigned only in initialize.
   */
  private static FaultRulesCache<FaultRulesText> cache;
  /**
   * Set when any added rule uses onChange.
   */
  private boolean hasOnChange;
  /**
   * Keyed by event criteria id, with each list in insertion order.
   */
  private HashMap<Integer, LinkedList<FaultRuleText> > rulesets;

  public static void initialize(StratconConfig conf) {
    cache = new FaultRulesCache<FaultRulesText>(conf,FaultRulesText.class);
  }
  public static Enumeration<String> positiveCacheContents() {
    return cache.positiveCacheContents();
  }
  public static int purge(String uuid, String name) {
    return cache.purge(uuid,name);
  }
  public static int purge() {
    return cache.purge();
  }

  /**
   * Names four rule columns together with the Java type of each.
   */
  public static Map<String, Class> getFaultPriorityMetadata() {
    Map<String, Class> propertyNames = new HashMap<String, Class>();
    propertyNames.put("event_criteria_id", Integer.class);
    propertyNames.put("account_id", Integer.class);
    propertyNames.put("priority", Integer.class);
    propertyNames.put("ordering", Integer.class);
    return propertyNames;
  }

  /**
   * True exactly when the cache returns rules for this uuid and name.
   */
  public static boolean hasRules(String id, String name) {
    if(cache.getRules(id, name) == null) return false;
    return true;
  }

  /**
   * Returns the live map rather than a copy, so changes made by the caller affect this instance.
   */
  public HashMap<Integer, LinkedList<FaultRuleText> > getRuleSets() {
    return rulesets;
  }

  public static FaultRulesText getRules(String uuid, String name) {
    return cache.getRules(uuid,name);
  }
  /**
   * Writes one heading and one rule table per ecid. When the handler has an event processor
   * holding state for that ecid, the state's HTML goes between the heading and the table. Null
   * criteria print as the text "null", and patterns print their regex source.
   */
  public void toHTML(ServletOutputStream o, ErnieEventHandler eh) throws IOException {
    Iterator<Map.Entry<Integer, LinkedList<FaultRuleText>>> entries = rulesets.entrySet().iterator();
    while(entries.hasNext()) {
      Map.Entry<Integer, LinkedList<FaultRuleText>> entry = entries.next();
      Integer ecid = entry.getKey();
      EventProcessor ep = eh.getProcessor();
      EventProcessor.EventCriteriaInfo eci = null;
      o.print("<h3> ECID: "+ecid+"</h3>\n");
      if(ep != null) {
	eci = ep.getState(ecid);
	if(eci != null) 
	  o.print(eci.toHTML());
      }
      o.print("<table border='1'>");
      o.print("<thead><tr><th>ordering</th><th>absence_window</th><th>priority</th><th>change</th><th>match</th><th>not match</th><th>exact match</th><th>not exact match</th></tr></thead><tbody>");
      LinkedList<FaultRuleText> rs = entry.getValue();
      Iterator<FaultRuleText> it = rs.iterator();
      while(it.hasNext()) {
	FaultRuleText r = it.next();
	o.print("<tr>");
	o.print("<td>"+r.ordering+"</td>");
	o.print("<td>"+r.absence+"</td>");
        o.print("<td>"+r.priority+"</td>");
	o.print("<td>"+(r.onChange?"true":"false")+"</td>");
	o.print("<td>"+r.match+"</td>");
	o.print("<td>"+r.not_match+"</td>");
	o.print("<td>"+r.exact_match+"</td>");
	o.print("<td>"+r.not_exact_match+"</td>");
	o.print("</tr>\n");
      }
      o.print("</tbody></table>\n");
    }
  }
  /**
   * Builds one object per ecid holding the ecid, the processor state when there is one, and each
   * rule's JSON plus its current value. A JSONException drops only that ecid's object, because the
   * object is added to the array last, and the loop then moves on to the next entry.
   */
  public JSONArray toJSON(ErnieEventHandler eh) throws IOException {
    JSONArray rset = new JSONArray();
    Iterator<Map.Entry<Integer, LinkedList<FaultRuleText>>> entries = rulesets.entrySet().iterator();
    while(entries.hasNext()) {
    try {
      Map.Entry<Integer, LinkedList<FaultRuleText>> entry = entries.next();
      Integer ecid = entry.getKey();
      EventProcessor ep = eh.getProcessor();
      EventProcessor.EventCriteriaInfo eci = null;
      JSONObject obj = new JSONObject();
      obj.put("ecid", ecid);
      if(ep != null) {
	eci = ep.getState(ecid);
	if(eci != null) 
	  obj.put("state", eci.toJSON());
      }
      JSONArray jrules = new JSONArray();
      obj.put("rules", jrules);
      LinkedList<FaultRuleText> rs = entry.getValue();
      Iterator<FaultRuleText> it = rs.iterator();
      while(it.hasNext()) {
	FaultRuleText r = it.next();
        JSONObject jr = r.toJSON();
        jr.put("value", r.getValue());
	jrules.put(jr);
      }
      rset.put(obj);
    } catch (JSONException e) {
    }
    }
    return rset;
  }
}
