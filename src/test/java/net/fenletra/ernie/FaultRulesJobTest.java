/*
 * Seeds fifteen criteria sets with numeric and text rules and one dependency, starts Ernie with
 * reload interval 0 and account 9 excluded, and waits until the preload is done and /resmon counts
 * M lines. Each test opens its own alert listener and publishes M lines through pub. It then takes
 * alerts through alert or expect, which file every alert read into seen under its ecid, so an
 * alert read while waiting for another set stays for a later call. The last test judges values
 * directly with FaultRulesNumeric.apply, without RabbitMQ.
 */
package net.fenletra.ernie;

import static org.junit.Assert.*;

import com.omniti.reconnoiter.event.NoitMetricNumeric;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/* Fault rules: M lines in over RabbitMQ, sev alerts out, through Ernie started as main() starts it. */
public class FaultRulesJobTest {
  /**
   * Thirty-four characters; two digits of check % 100 complete the UUID, so check 103 gives a
   * suffix of 03.
   */
  static final String U = "00000000-0000-0000-0000-0000000000";

  /**
   * The UUID and the check name c_<account>_<check>::mod are built the same way pub builds them,
   * so a published line reaches the set.
   */
  static String ec(int ecid, int account, int check, String metric, String type) {
    return String.format("INSERT INTO event_criteria VALUES (%d, %d, %d, '%s%02d', 'c_%d_%d::mod', 'mod', 't1', 'noit1', '%s', '%s')",
        ecid, account, check, U, check % 100, account, check, metric, type);
  }
  /**
   * min, max and wf are pasted in as SQL text, so the caller writes NULL or a quoted literal such
   * as 'average'.
   */
  static String nr(int ecid, String min, String max, String wf, int wd, int pri, int ord) {
    return String.format("INSERT INTO numeric_rules (event_criteria_id, minimum, maximum, windowing_function, windowing_duration, priority, ordering)"
        + " VALUES (%d, %s, %s, %s, %d, %d, %d)", ecid, min, max, wf, wd, pri, ord);
  }
  /**
   * kind names the column that holds criteria, such as match or onchange.
   */
  static String tr(int ecid, String kind, String criteria, int pri, int ord) {
    return String.format("INSERT INTO text_rules (event_criteria_id, %s, priority, ordering) VALUES (%d, %s, %d, %d)",
        kind, ecid, criteria, pri, ord);
  }

  @BeforeClass
  public static void start() throws Exception {
    // ecid 14's rule carries a transform with options that badRuleRowLeavesNoSetLocked expects to
    // fail loading.
    TestErnie.freshDatabase(
      ec(1, 1, 100, "duration", "numeric"), nr(1, "NULL", "100", "NULL", 0, 1, 1), nr(1, "NULL", "50", "NULL", 0, 2, 2),
      ec(2, 1, 100, "load", "numeric"), nr(2, "NULL", "15", "'average'", 2, 4, 1),
      ec(3, 1, 101, "status", "text"), tr(3, "match", "'error'", 1, 1), tr(3, "exact_match", "'degraded'", 2, 2),
      ec(4, 1, 101, "banner", "text"), tr(4, "not_match", "'^OK'", 3, 1),
      ec(5, 1, 101, "version", "text"), tr(5, "onchange", "true", 4, 1),
      ec(6, 1, 101, "state", "text"), tr(6, "not_exact_match", "'up'", 5, 1),
      ec(7, 1, 102, "rtt", "numeric"), nr(7, "NULL", "10", "NULL", 0, 2, 1),
      ec(8, 1, 102, "up", "numeric"), nr(8, "1", "NULL", "NULL", 0, 1, 1),
      "INSERT INTO dependencies VALUES (7, 8)",
      ec(9, 1, 103, "code", "numeric"), nr(9, "200", "NULL", "NULL", 0, 3, 1),
      ec(10, 1, 104, "errors", "numeric"), nr(10, "NULL", "0", "NULL", 0, 1, 1),
      ec(11, 9, 190, "duration", "numeric"), nr(11, "NULL", "1", "NULL", 0, 1, 1),
      ec(12, 9, 191, "duration", "numeric"), nr(12, "NULL", "1", "NULL", 0, 1, 1),
      ec(13, 1, 105, "duration", "numeric"), nr(13, "NULL", "1", "NULL", 0, 1, 1),
      ec(14, 1, 106, "bad", "numeric"), "INSERT INTO numeric_rules (event_criteria_id, maximum, transform, transform_options, priority, ordering)"
        + " VALUES (14, 1, 'SnowthSimpleFetch', 'a=%zz', 1, 1)",
      ec(15, 1, 107, "good", "numeric"), nr(15, "NULL", "1", "NULL", 0, 1, 1));
    TestErnie.start("<rule_reload_interval_min>0</rule_reload_interval_min>",
        "<rule_reload_interval_min>0</rule_reload_interval_min><exclude_accounts>9</exclude_accounts>");
    /* Wait until the preload is counted done and the firehose consumer takes lines. */
    String resmon = "";
    // Probes go to check 1 with UUID suffix 99, which no seeded set uses; the loop waits up to 100
    // rounds of 200 ms.
    for(int i = 0; i < 100 && !(FaultRules.isPreloadFinished() && resmon.contains("<metric name=\"M\"")); i++) {
      TestErnie.publish(TestErnie.mline("noit1", "c_1_1::mod", U + "99", "probe", "n", i));
      Thread.sleep(200);
      resmon = TestErnie.get("/resmon");
    }
    assertTrue(FaultRules.isPreloadFinished());
  }

  /* Alerts read so far, by criteria set, so that each test takes only its own. */
  static final HashMap<Integer, LinkedList<JSONObject>> seen = new HashMap<Integer, LinkedList<JSONObject>>();

  static LinkedList<JSONObject> of(int ecid) {
    return seen.computeIfAbsent(ecid, k -> new LinkedList<JSONObject>());
  }
  static void read(LinkedBlockingQueue<JSONObject> q, long ms) throws Exception {
    JSONObject a = q.poll(ms, TimeUnit.MILLISECONDS);
    // Reads at most one alert and files it under its self_event_criteria_id.
    if(a != null) of(a.getJSONObject("sev").getInt("self_event_criteria_id")).add(a.getJSONObject("sev"));
  }
  /* The next sev alert of criteria set ecid, or null after 15 s. */
  static JSONObject alert(LinkedBlockingQueue<JSONObject> q, int ecid) throws Exception {
    // Reads in 200 ms steps until an alert for ecid is kept or 15 s pass; poll then gives null
    // when none came.
    long until = System.currentTimeMillis() + 15000;
    while(of(ecid).isEmpty() && System.currentTimeMillis() < until) read(q, 200);
    return of(ecid).poll();
  }
  /**
   * A null value skips the value check.
   */
  static void expect(LinkedBlockingQueue<JSONObject> q, int ecid, int pri, String rule, String value) throws Exception {
    JSONObject a = alert(q, ecid);
    assertNotNull("no alert for " + ecid, a);
    assertEquals(a.toString(), pri, a.getInt("self_priority"));
    assertEquals(a.toString(), rule, a.getJSONObject("rule").getString("rule"));
    if(value != null) assertEquals(a.toString(), value, a.getString("value"));
  }
  static void pub(int account, int check, String metric, String type, Object value) throws Exception {
    TestErnie.publish(TestErnie.mline("noit1", "c_" + account + "_" + check + "::mod", U + String.format("%02d", check % 100), metric, type, value));
    Thread.sleep(5);
  }
  /**
   * The self_priority and ordering that the tests expect a clear alert to carry.
   */
  static final int CLEAR = Integer.MAX_VALUE;

  @Test
  public void numericMetricBreaksBoundsAndClears() throws Exception {
    LinkedBlockingQueue<JSONObject> q = TestErnie.listen("noit.alerts.#");
    // 200 breaks both ecid 1 rules, maximum 100 (priority 1, ordering 1) and maximum 50 (priority
    // 2, ordering 2); ordering 1 is reported.
    pub(1, 100, "duration", "n", 200);
    JSONObject a = alert(q, 1);
    assertNotNull(a);
    assertEquals(1, a.getInt("self_priority"));
    assertEquals(1, a.getInt("ordering"));
    assertEquals("200.0", a.getString("value"));
    assertEquals("maximum", a.getJSONObject("rule").getString("rule"));
    assertEquals(100, a.getJSONObject("rule").getInt("criteria"));
    assertEquals(U + "00", a.getString("uuid"));
    assertTrue(a.isNull("self_priority_prev"));
    // The repeated 200 must give no alert, since the next one read is for 70.
    pub(1, 100, "duration", "n", 200);
    // 70 breaks only maximum 50, so priority 2.
    pub(1, 100, "duration", "n", 70);
    expect(q, 1, 2, "maximum", "70.0");
    // 10 breaks no rule, so the set clears and reports priority 2 as the previous one.
    pub(1, 100, "duration", "n", 10);
    a = alert(q, 1);
    assertEquals(CLEAR, a.getInt("self_priority"));
    assertEquals(CLEAR, a.getInt("ordering"));
    assertEquals(2, a.getInt("self_priority_prev"));
    assertEquals("clear", a.getJSONObject("rule").getString("rule"));
  }

  @Test
  public void windowingRuleAlertsOnWindowedValueAfterItsDuration() throws Exception {
    LinkedBlockingQueue<JSONObject> q = TestErnie.listen("noit.alerts.#");
    long first = System.currentTimeMillis();
    JSONObject a = null;
    for(int i = 0; i < 40 && a == null; i++) {
      // Alternating 10 and 30 average about 20, above ecid 2's maximum of 15 over 2 s.
      pub(1, 100, "load", "n", i % 2 == 0 ? 10 : 30);
      read(q, 150);
      for(JSONObject o : of(2)) if(o.getInt("self_priority") == 4) a = o;
    }
    assertNotNull(a);
    // The windowed rule may only alert once its 2 s duration has passed since the first sample.
    assertTrue(System.currentTimeMillis() - first >= 2000);
    assertEquals("average", a.getJSONObject("rule").getString("windowing_function"));
    double v = Double.parseDouble(a.getString("value"));
    assertTrue(a.toString(), v > 15 && v < 30);
  }

  @Test
  public void textRuleKinds() throws Exception {
    LinkedBlockingQueue<JSONObject> q = TestErnie.listen("noit.alerts.#");
    // ecid 3 matches error anywhere (priority 1), ecid 4 alerts when the text does not match ^OK
    // (priority 3), ecid 5 alerts on change (priority 4), and ecid 6 alerts when the text is not
    // exactly up (priority 5).
    pub(1, 101, "status", "s", "disk error on sda");
    pub(1, 101, "banner", "s", "ERR not ready");
    pub(1, 101, "version", "s", "1.0");
    pub(1, 101, "state", "s", "down");
    expect(q, 3, 1, "match", "disk error on sda");
    expect(q, 4, 3, "not_match", "ERR not ready");
    // A first version has nothing to change from, so it clears.
    expect(q, 5, CLEAR, "clear", "1.0");
    expect(q, 6, 5, "not_exact_match", "down");
    pub(1, 101, "status", "s", "DEGRADED");
    pub(1, 101, "banner", "s", "OK ready");
    pub(1, 101, "version", "s", "1.1");
    pub(1, 101, "state", "s", "UP");
    // DEGRADED against 'degraded' and UP against 'up' show the exact compares ignore case.
    expect(q, 3, 2, "exact_match", "DEGRADED");
    expect(q, 4, CLEAR, "clear", "OK ready");
    expect(q, 5, 4, "onchange", "1.1");
    expect(q, 6, CLEAR, "clear", "UP");
    // The same 1.1 again is no change, so ecid 5 clears.
    pub(1, 101, "version", "s", "1.1");
    pub(1, 101, "status", "s", "all fine");
    expect(q, 5, CLEAR, "clear", "1.1");
    expect(q, 3, CLEAR, "clear", "all fine");
  }

  @Test
  public void alertCarriesAnAlertingParent() throws Exception {
    LinkedBlockingQueue<JSONObject> q = TestErnie.listen("noit.alerts.#");
    // up 0 is below ecid 8's minimum of 1. ecid 8 is the parent of rtt's ecid 7.
    pub(1, 102, "up", "n", 0);
    expect(q, 8, 1, "minimum", "0.0");
    // rtt 50 breaks maximum 10 while the parent alerts, so the alert names ecid 8 and its priority
    // 1.
    pub(1, 102, "rtt", "n", 50);
    JSONObject a = alert(q, 7);
    assertEquals(2, a.getInt("self_priority"));
    assertEquals(8, a.getInt("ancestor_event_criteria_id"));
    assertEquals(1, a.getInt("ancestor_priority"));
    pub(1, 102, "up", "n", 1);
    expect(q, 8, CLEAR, "clear", "1.0");
    // With the parent cleared, the child's alert carries no ancestor.
    pub(1, 102, "rtt", "n", 60);
    a = alert(q, 7);
    assertEquals(2, a.getInt("self_priority"));
    assertTrue(a.toString(), a.isNull("ancestor_event_criteria_id"));
  }

  @Test
  public void excludedAccountGivesNoAlert() throws Exception {
    LinkedBlockingQueue<JSONObject> q = TestErnie.listen("noit.alerts.#");
    // Account 9 is excluded, so its sets 11 and 12 must stay silent.
    pub(9, 190, "duration", "n", 50);
    /* a check name that does not route by account: the rules' account filters it */
    TestErnie.publish(TestErnie.mline("noit1", "plain", U + "91", "duration", "n", 50));
    // ecid 13's alert shows the earlier lines were processed; five more reads of 200 ms then catch
    // stragglers.
    pub(1, 105, "duration", "n", 50);
    expect(q, 13, 1, "maximum", "50.0");
    for(int i = 0; i < 5; i++) read(q, 200);
    assertTrue(of(11).isEmpty());
    assertTrue(of(12).isEmpty());
  }

  @Test
  public void purgeoneMakesTheNextMetricUseEditedRules() throws Exception {
    LinkedBlockingQueue<JSONObject> q = TestErnie.listen("noit.alerts.#");
    // 100 is below ecid 9's minimum of 200, so priority 3.
    pub(1, 103, "code", "n", 100);
    expect(q, 9, 3, "minimum", "100.0");
    try(java.sql.Connection c = TestErnie.db()) {
      c.createStatement().execute("UPDATE numeric_rules SET minimum = 50 WHERE event_criteria_id = 9");
    }
    // The purgeone message names type, UUID and metric; after it, the edited minimum of 50 makes
    // 100 clear.
    TestErnie.publish("net.fenletra.ernie.FaultRulesEventHandler.purgeone\tx\tnumeric\t" + U + "03\tcode");
    pub(1, 103, "code", "n", 100);
    expect(q, 9, CLEAR, "clear", "100.0");
  }

  @Test
  public void badInputGivesNoAlertAndErnieGoesOn() throws Exception {
    LinkedBlockingQueue<JSONObject> q = TestErnie.listen("noit.alerts.#");
    pub(1, 104, "errors", "n", 3);
    expect(q, 10, 1, "maximum", "3.0");
    // None of these lines may alert for ecid 10, since the next alert expected is its clear.
    pub(1, 104, "errors", "n", "[[null]]");
    pub(1, 104, "norules", "n", 5);
    TestErnie.publish("not a message line");
    pub(1, 104, "errors", "n", "not-a-number");
    // -1 is within maximum 0, so the set clears.
    pub(1, 104, "errors", "n", -1);
    expect(q, 10, CLEAR, "clear", "-1.0");
  }

  /* A rule row that fails to load leaves its set unlocked: the rules page for it still answers. */
  @Test
  public void badRuleRowLeavesNoSetLocked() throws Exception {
    LinkedBlockingQueue<JSONObject> q = TestErnie.listen("noit.alerts.#");
    pub(1, 106, "bad", "n", 5);
    pub(1, 107, "good", "n", 5);
    expect(q, 15, 1, "maximum", "5.0"); // judged after the bad one, on the same processor
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + TestErnie.HTTP + "/admin/rules/" + U + "06/bad").openConnection();
    // A page that never answers fails within 5 s instead of hanging the test.
    c.setReadTimeout(5000);
    assertEquals(200, c.getResponseCode());
  }

  @Test
  public void unreadableLineIsLoggedAndNotHandedOn() throws Exception {
    // Ernie's threads append while the test reads, hence a copy-on-write list.
    final List<LoggingEvent> logged = new CopyOnWriteArrayList<LoggingEvent>();
    Logger.getRootLogger().addAppender(new AppenderSkeleton() {
      protected void append(LoggingEvent e) { if(String.valueOf(e.getRenderedMessage()).contains("unreadable")) logged.add(e); }
      public void close() { }
      public boolean requiresLayout() { return false; }
    });
    TestErnie.publish("unreadable-1");
    TestErnie.publish("unreadable-2");
    for(int i = 0; i < 50 && logged.size() < 2; i++) Thread.sleep(100);
    // The log text is "Can't grok:" and the line; the lines are expected in publish order.
    assertEquals("Can't grok:\nunreadable-1", logged.get(0).getRenderedMessage());
    // No logged event may carry a throwable.
    for(LoggingEvent e : logged) assertNull(e.getRenderedMessage(), e.getThrowableInformation());
  }

  /* min and max are strict bounds; infinity breaks max by the double compare; NaN and a window not
   * yet run its duration fall through to the clear rule. */
  @Test
  public void applyPicksTheRuleOfTheBrokenBound() throws Exception {
    FaultRulesNumeric r = new FaultRulesNumeric(U + "50", "m");
    // The expected orderings show rule 1 is minimum 10 with ordering 1 and rule 2 is maximum 100
    // with ordering 2.
    r.addRule(901, new BigDecimal(10), null, null, null, null, null, 0, null, 0, 1, 1, 1, 1, "t");
    r.addRule(901, null, new BigDecimal(100), null, null, null, null, 0, null, 0, 2, 2, 1, 1, "t");
    r.addRule(902, null, new BigDecimal(1), null, null, null, null, 0, "average", 60, 3, 1, 1, 1, "t");
    LinkedList<FaultRulesNumeric.FaultRuleNumeric> rules = r.getRuleSets().get(901);
    String[] values = { "5", "10", "50", "100", "100.5", "inf", "nan" };
    // Tracing each value: 5 is below 10, so 1; 10 and 100 sit on the bounds and 50 is inside, so
    // clear; 100.5 and inf exceed 100, so 2; nan clears.
    int[] ordering = { 1, CLEAR, CLEAR, CLEAR, 2, 2, CLEAR };
    for(int i = 0; i < values.length; i++)
      assertEquals(values[i], ordering[i], r.apply(metric(values[i]), rules).getOrdering());
    // Set 902's average window has not run its 60 s duration, so even 1000 clears.
    assertEquals(CLEAR, r.apply(metric("1000"), r.getRuleSets().get(902)).getOrdering());
  }

  static NoitMetricNumeric metric(String v) throws Exception {
    // Builds a numeric metric for UUID suffix 50 from an M line, without RabbitMQ.
    return new NoitMetricNumeric(TestErnie.mline("noit1", "c_1_150::mod", U + "50", "m", "n", v).split("\t"));
  }
}
