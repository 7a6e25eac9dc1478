/*
 * Starts one Ernie through TestErnie on a seeded database and listens on noit.alerts.# into one
 * queue that every test shares. Each test either publishes M lines or control messages and reads
 * alerts back through sev or sevsWithin, or reads the admin pages, /resmon, a DependencyCache or
 * the error_log table. sev and sevsWithin take alerts off the shared queue and keep none of them.
 * For that reason each test drives its own criteria sets: 1 to 3 for the rule pages, 8 for
 * /resmon, 4 and 5 for the control messages, and 6 and 7 for purgeone.
 */
package net.fenletra.ernie;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.omniti.reconnoiter.StratconConfig;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/* The admin pages, /resmon, the control messages and the error log, on one Ernie started as main() starts it. */
public class AdminControlJobTest {
  /**
   * Check UUIDs of the seeded criteria sets. U1 carries ecids 1 to 3, U4 carries ecids 6 and 7,
   * and each of the others carries one set.
   */
  static final String U1 = "a0000000-0000-0000-0000-000000000001", U2 = "a0000000-0000-0000-0000-000000000002",
    U3 = "a0000000-0000-0000-0000-000000000003", U4 = "a0000000-0000-0000-0000-000000000004",
    U5 = "a0000000-0000-0000-0000-000000000005";
  /**
   * Filled by the listener opened in start. An alert polled by any helper is gone for every later
   * call and test.
   */
  static LinkedBlockingQueue<JSONObject> alerts;

  /**
   * The insert order makes the ecids 1 to 8. Every set except 3 (idle) gets one rule with maximum
   * 10, so a published 20 breaks it. Priorities are 1 for ecids 1, 4, 6 and 8, and 2 for ecids 2,
   * 5 and 7.
   */
  @BeforeClass
  public static void start() throws Exception {
    // ecids 1..8 in this order; account 3 is not handled by this node
    TestErnie.freshDatabase(
      "INSERT INTO event_criteria (account_id, check_id, check_uuid, check_name, check_module, target, metric_name, metric_type) VALUES" +
      " (1, 11, '" + U1 + "', 'c_1_11::mod', 'mod', 't1', 'load', 'numeric')," +
      " (1, 11, '" + U1 + "', 'c_1_11::mod', 'mod', 't1', 'a/b', 'numeric')," +
      " (1, 11, '" + U1 + "', 'c_1_11::mod', 'mod', 't1', 'idle', 'numeric')," +
      " (1, 12, '" + U2 + "', 'c_1_12::mod', 'mod', 't1', 'cpu', 'numeric')," +
      " (2, 21, '" + U3 + "', 'c_2_21::mod', 'mod', 't1', 'cpu', 'numeric')," +
      " (1, 13, '" + U4 + "', 'c_1_13::mod', 'mod', 't1', 'p', 'numeric')," +
      " (1, 13, '" + U4 + "', 'c_1_13::mod', 'mod', 't1', 'c', 'numeric')," +
      " (1, 14, '" + U5 + "', 'c_1_14::mod', 'mod', 't1', 'm', 'numeric')",
      "INSERT INTO numeric_rules (event_criteria_id, maximum, priority, ordering) VALUES" +
      " (1, 10, 1, 1), (2, 10, 2, 1), (4, 10, 1, 1), (5, 10, 2, 1), (6, 10, 1, 1), (7, 10, 2, 1), (8, 10, 1, 1)");
    // Both config strings carry a rule reload interval of 0. The second also lists account 3 under
    // exclude_accounts, which the last check of adminRulePages relies on.
    TestErnie.start("<rule_reload_interval_min>0</rule_reload_interval_min>",
                    "<rule_reload_interval_min>0</rule_reload_interval_min><exclude_accounts>3</exclude_accounts>");
    // Opened before any test runs, so no alert is published before the queue exists.
    alerts = TestErnie.listen("noit.alerts.#");
  }

  /* The next sev alert of this criteria set, skipping others; null after the wait. */
  static JSONObject sev(int ecid, int seconds) throws Exception {
    // The deadline is fixed once, so alerts of other sets arriving in a stream cannot stretch the
    // wait. Each poll waits only for what is left, and once that is zero or less poll returns at
    // once.
    long until = System.currentTimeMillis() + seconds * 1000L;
    JSONObject a;
    while((a = alerts.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
      if(a.has("sev") && a.getJSONObject("sev").getInt("self_event_criteria_id") == ecid) return a.getJSONObject("sev");
    return null;
  }

  /* The criteria sets of the sev alerts within ms, or sooner once all of enough came. */
  static Set<Integer> sevsWithin(long ms, Integer... enough) throws Exception {
    // With no ids in enough, this waits the whole ms and gathers every ecid that alerted, which is
    // how tests prove that nothing else alerted. With ids, it returns as soon as all of them have
    // come; for example sevsWithin(10000, 4, 5) returns {4, 5} without waiting the full 10 s.
    Set<Integer> got = new HashSet<Integer>();
    long until = System.currentTimeMillis() + ms;
    JSONObject a;
    while((enough.length == 0 || !got.containsAll(Set.of(enough))) &&
          (a = alerts.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
      if(a.has("sev")) got.add(a.getJSONObject("sev").getInt("self_event_criteria_id"));
    return got;
  }

  static void event(String event, String type, String data) throws Exception {
    // A control message is the handler class name, the event, the type and the data, joined by
    // tabs and published like an M line.
    TestErnie.publish("net.fenletra.ernie.ErnieEvent\t" + event + "\t" + type + "\t" + data);
  }

  static JSONObject acceptJson(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + TestErnie.HTTP + path).openConnection();
    // The JSON answer is asked for through the Accept header here, and through ?output=json in
    // adminRulePages.
    c.setRequestProperty("Accept", "application/json");
    try(InputStream in = c.getInputStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void adminRulePages() throws Exception {
    // load and a/b send 20, which breaks maximum 10. idle sends 1 and has no rule, but the line
    // still gives its set a last_seen.
    TestErnie.publish(TestErnie.mline("n1", "c_1_11::mod", U1, "idle", "n", 1));
    TestErnie.publish(TestErnie.mline("n1", "c_1_11::mod", U1, "load", "n", 20));
    TestErnie.publish(TestErnie.mline("n1", "c_1_11::mod", U1, "a/b", "n", 20));
    // Waiting for both alerts makes sure the metrics have been judged before the pages show their
    // state.
    assertNotNull(sev(1, 10));
    assertNotNull(sev(2, 10));
    assertTrue(TestErnie.get("/admin/rules").contains("To view rulesets"));
    // A path without an account reads the rule store; the cell 10 is the seeded maximum.
    String store = TestErnie.get("/admin/rules/" + U1 + "/load");
    assertTrue(store, store.contains("<h3>Numeric</h3>") && store.contains("<td>10</td>"));

    // the account form, rendered on account 1's processor with each criteria set's state
    String html = TestErnie.get("/admin/rules/1/" + U1 + "/load");
    // ecid 1's rule has priority 1, so its state shows previous priority 1 after the alert.
    assertTrue(html, html.contains("Rules for " + U1 + "/load") && html.contains("previous priority: 1"));
    Matcher m = Pattern.compile("last seen: (\\d+)<").matcher(html);
    assertTrue(html, m.find());
    // The metric was published moments earlier, so seconds since last seen must be small.
    assertTrue("seen seconds ago: " + html, Long.parseLong(m.group(1)) < 60);
    // The metric name a/b keeps its slash in the path and still comes back whole as metric_name.
    JSONObject j = acceptJson("/admin/rules/1/" + U1 + "/a/b");
    assertEquals("a/b", j.getString("metric_name"));
    JSONObject set = j.getJSONArray("numeric_rules").getJSONObject(0);
    assertEquals(2, set.getInt("ecid"));
    // ecid 2's rule has priority 2, hence previous_priority 2.
    assertEquals(2, set.getJSONObject("state").getInt("previous_priority"));
    // a criteria set without rules never alerts, yet its state tells when it was last seen
    j = new JSONObject(TestErnie.get("/admin/rules/1/" + U1 + "/idle?output=json"));
    assertTrue(j.toString(), j.getJSONArray("numeric_rules").getJSONObject(0).getJSONObject("state").getLong("last_seen") > 0);

    // an account this node does not handle is answered from the rule store
    String other = TestErnie.get("/admin/rules/3/" + U1 + "/load");
    // The store form has the Numeric heading but not the "Rules for" title of the account form.
    assertTrue(other, other.contains("<h3>Numeric</h3>") && !other.contains("Rules for"));
  }

  /**
   * Cuts /resmon from the ResmonResult of the named service up to its closing tag, then reads the
   * integer body of the metric tag with that name and a one-letter type. It returns -1 when the
   * metric is absent, so a counter that only appears afterwards still counts as a rise. The named
   * service must be on the page.
   */
  static long counter(String resmon, String service, String name) {
    String block = resmon.substring(resmon.indexOf("service=\"" + service + "\""));
    block = block.substring(0, block.indexOf("</ResmonResult>"));
    Matcher m = Pattern.compile("<metric name=\"" + Pattern.quote(name) + "\" type=\"\\w\">(\\d+)<").matcher(block);
    return m.find() ? Long.parseLong(m.group(1)) : -1;
  }

  @Test
  public void resmonCountersMoveWithMetrics() throws Exception {
    String[][] names = { { "core", "events_processed" }, { "core", "events_processed/2" },
                         { "faultrules", "numeric_rulesets_processed" }, { "firehose", "M" } };
    // after starts equal to before, so for the first counter the loop condition holds and a fresh
    // page is fetched.
    String before = TestErnie.get("/resmon"), after = before;
    TestErnie.publish(TestErnie.mline("n1", "c_1_14::mod", U5, "m", "n", 20));
    // Alert 8 shows the line was processed before the counters are compared.
    assertNotNull(sev(8, 10));
    for(String[] n : names) {
      // Up to 25 fetches 200 ms apart, about 5 s per counter. Later counters first check the page
      // already fetched.
      for(int i = 0; i < 25 && counter(after, n[0], n[1]) <= counter(before, n[0], n[1]); i++) {
        Thread.sleep(200);
        after = TestErnie.get("/resmon");
      }
      assertTrue(n[0] + " " + n[1] + ": " + after, counter(after, n[0], n[1]) > counter(before, n[0], n[1]));
    }
  }

  @Test
  public void ernieEventsRepublishAndForgetKnownState() throws Exception {
    // nA feeds ecid 4 (account 1, priority 1) and nB feeds ecid 5 (account 2, priority 2); both
    // values of 20 break maximum 10.
    TestErnie.publish(TestErnie.mline("nA", "c_1_12::mod", U2, "cpu", "n", 20));
    TestErnie.publish(TestErnie.mline("nB", "c_2_21::mod", U3, "cpu", "n", 20));
    assertEquals(Set.of(4, 5), sevsWithin(10000, 4, 5));
    // The test expects removing noit nA to send ecid 4's alert again and nothing for ecid 5.
    event("noit_maintenance", "remove", "nA");
    assertEquals(Set.of(4), sevsWithin(1500));
    // a non-numeric ecid is refused and the next message is still served
    event("event_last_known_state", "lookup", "x");
    event("ruleset_removal", "purge_state", "x");
    // A lookup of ecid 5 republishes its known state.
    event("event_last_known_state", "lookup", "5");
    assertEquals(Set.of(5), sevsWithin(1500));
    // After purge_state for 4, a lookup of 4 gives nothing, while 5 is still known.
    event("ruleset_removal", "purge_state", "4");
    event("event_last_known_state", "lookup", "4");
    event("event_last_known_state", "lookup", "5");
    assertEquals(Set.of(5), sevsWithin(1500));
    // A purge with empty data forgets every state, so the later lookup of 5 gives nothing.
    event("event_last_known_state", "purge", "");
    event("event_last_known_state", "lookup", "5");
    assertEquals(Set.of(), sevsWithin(1500));
  }

  @Test
  public void purgeOneRereadsTheParent() throws Exception {
    TestErnie.publish(TestErnie.mline("n1", "c_1_13::mod", U4, "p", "n", 20));
    // Parent 6 is alerting at priority 1 before the dependency row exists.
    assertNotNull(sev(6, 10));
    // The dependency is written straight to the database, with child 7 and parent 6.
    try(Connection c = TestErnie.db(); PreparedStatement s = c.prepareStatement("INSERT INTO dependencies (child, parent) VALUES (?, ?)")) {
      s.setInt(1, 7);
      s.setInt(2, 6);
      s.execute();
    }
    TestErnie.publish(TestErnie.mline("n1", "c_1_13::mod", U4, "c", "n", 20));
    JSONObject a = sev(7, 10);
    // Before purgeone the child does not yet see the new row, so its alert has no ancestor.
    assertTrue(a.toString(), a.isNull("ancestor_event_criteria_id"));
    // purgeone names child 7; the next alert of 7 then carries parent 6 and its priority 1.
    TestErnie.publish("net.fenletra.ernie.DependencyEventHandler.purgeone\tx\t7");
    TestErnie.publish(TestErnie.mline("n1", "c_1_13::mod", U4, "c", "n", 21));
    a = sev(7, 10);
    assertNotNull(a);
    assertEquals(6, a.getInt("ancestor_event_criteria_id"));
    assertEquals(1, a.getInt("ancestor_priority"));
  }

  /* A child evicted from a full cache still finds its parent. */
  @Test
  public void evictedChildStillFindsItsParent() throws Exception {
    try(Connection c = TestErnie.db()) {
      c.createStatement().execute("INSERT INTO dependencies VALUES (31, 32), (33, 34)");
    }
    // The config is edited to a dependency cache of size 1. Reading 33 pushes 31 out, so the third
    // lookup has to find 31's parent again.
    DependencyCache d = new DependencyCache(new StratconConfig(TestErnie.config("<dependencies>", "<dependencies><size>1</size>")));
    assertEquals((Integer)32, d.getcacheddependency(31));
    assertEquals((Integer)34, d.getcacheddependency(33));
    assertEquals((Integer)32, d.getcacheddependency(31));
  }

  static String lastError() throws Exception {
    // Newest row by error_id, given as "severity trace", or an empty string when the table has no
    // row.
    try(Connection c = TestErnie.db(); ResultSet r = c.createStatement().executeQuery(
          "SELECT severity, trace FROM error_log ORDER BY error_id DESC LIMIT 1")) {
      return r.next() ? r.getInt(1) + " " + r.getString(2) : "";
    }
  }

  @Test
  public void loggedExceptionsReachTheErrorLog() throws Exception {
    // The account part abc is not a number; the test expects that failure to be logged with
    // severity 1 and the input quoted.
    TestErnie.get("/admin/rules/abc/x/y");
    String e = lastError();
    assertTrue(e, e.startsWith("1 java.lang.NumberFormatException") && e.contains("\"abc\""));
    // The trace written for a chained exception must hold both the outer message and the Caused by
    // line.
    Ernie.logException(new Exception("outer", new IllegalStateException("inner")));
    e = lastError();
    assertTrue(e, e.contains("java.lang.Exception: outer") && e.contains("Caused by: java.lang.IllegalStateException: inner"));
  }
}
