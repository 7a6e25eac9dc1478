/*
 * Starts a local time-series server loaded with generated points, seeds numeric criteria and
 * rules, and starts Ernie against both, once for the whole class. Two tests publish samples and
 * read alerts from noit.alerts.sev. One shows transform rules judged by the fetched value rather
 * than the sample; the other shows MT lines carrying per-transform values that only CAQL transform
 * rules act on. The remaining two call the client and the transform classes directly, checking how
 * values come out of fetched rows and which query each fetch transform builds.
 */
package net.fenletra.ernie;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import com.omniti.reconnoiter.StratconConfig;

import net.fenletra.ernie.transforms.SnowthHWFetch;
import net.fenletra.ernie.transforms.SnowthSimpleFetch;
import net.fenletra.snowth.SnowthClient;
import net.fenletra.snowth.SnowthNumericExData;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/* Issue 8: numeric rules judged by a value fetched from the time-series stand-in, and MT lines. */
public class TransformRulesJobTest {
  /**
   * Port of the time-series server started in setUp, handed both to Ernie and to the client in
   * transformValueBranches; it is shifted by 10 * TestErnie.N.
   */
  static final int PORT = 18088 + 10 * TestErnie.N;
  static final String U1 = "bbbbbbbb-0000-4000-8000-000000000001", U2 = "bbbbbbbb-0000-4000-8000-000000000002",
    U3 = "bbbbbbbb-0000-4000-8000-000000000003", V = "bbbbbbbb-0000-4000-8000-000000000009";
  /**
   * self_priority of a clear; any other value marks a raised alert.
   */
  static final int CLEAR = Integer.MAX_VALUE;

  /**
   * Builds one event_criteria tuple, with check also naming the check inside 'c_1_<check>::http';
   * e.g. criteria(1, U1, 101, "duration") gives (1, 1, 101, '<U1>', 'c_1_101::http', ...,
   * 'duration', 'numeric').
   */
  static String criteria(int ecid, String uuid, int check, String metric) {
    return String.format("(%d, 1, %d, '%s', 'c_1_%d::http', 'http', 't', 'noit1', '%s', 'numeric')", ecid, check, uuid, check, metric);
  }

  @BeforeClass
  public static void setUp() throws Exception {
    // Points cover the last 1800 s every 30 s (61 timestamps). U2 conns cycles through 20, 21 and
    // 22, because (t / 300) % 3 changes every 300 s.
    long now = System.currentTimeMillis() / 1000;
    StringBuilder pts = new StringBuilder();
    for(long t = now - 1800; t <= now; t += 30)
      pts.append(String.format("%s duration %d 150\n%s latency %d 50\n%s conns %d %d\n", U1, t, U1, t, U2, t, 20 + t / 300 % 3));
    // Fixed periods of 300 s for the value branches: x varies, flat does not.
    pts.append(V + " x 3000 10\n" + V + " x 3300 14\n" + V + " x 3600 12\n");
    pts.append(V + " flat 3000 5\n" + V + " flat 3300 5\n" + V + " flat 3600 5\n");
    File f = File.createTempFile("points", ".txt", new File("target"));
    Files.write(f.toPath(), pts.toString().getBytes(StandardCharsets.UTF_8));
    snowthstub.SnowthStandIn.main(new String[] { "" + PORT, f.getPath() });
    // Expected outcomes: rule 1 (max 100) sees duration 150 and alerts at priority 1, while rule 2
    // sees latency 50 and stays clear. Rule 3 (max 3) sees conns above 3. Criterion 5 has two CAQL
    // rules, max 10 at ordering 1 and max 5 at ordering 2. Criterion 6 has a plain rule, and
    // criterion 7 has a CAQL rule with a 60 s average window.
    TestErnie.freshDatabase(
      "INSERT INTO event_criteria VALUES " + criteria(1, U1, 101, "duration") + ", " + criteria(2, U1, 101, "latency") + ", "
        + criteria(3, U2, 102, "conns") + ", " + criteria(5, U3, 103, "cpu") + ", " + criteria(6, U3, 103, "mem") + ", "
        + criteria(7, U3, 103, "disk"),
      "INSERT INTO numeric_rules (event_criteria_id, maximum, transform, transform_options, transform_id, priority, ordering) VALUES "
        + "(1, 100, 'SnowthSimpleFetch', 'extension=simple', NULL, 1, 1), (2, 100, 'SnowthSimpleFetch', 'extension=simple', NULL, 2, 1), "
        + "(3, 3, 'SnowthHWFetch', NULL, NULL, 3, 1), (5, 10, NULL, NULL, 'caql-transform', 1, 1), "
        + "(5, 5, NULL, NULL, 'caql-transform', 2, 2), (6, 100, NULL, NULL, NULL, 3, 1)",
      "INSERT INTO numeric_rules (event_criteria_id, maximum, transform_id, windowing_function, windowing_duration, priority, ordering)"
        + " VALUES (7, 10, 'caql-transform', 'average', 60, 1, 1)");
    TestErnie.start("127.0.0.1:8112", "127.0.0.1:" + PORT);
  }

  /**
   * Replaces the first character of the sample line with MT and appends a tab and the
   * per-transform list, such as "1:15,2:3".
   */
  static String mt(String uuid, String metric, Object value, String transforms) {
    return "MT" + TestErnie.mline("noit1", "c_1_103::http", uuid, metric, "n", value).substring(1) + "\t" + transforms;
  }

  /* Waits for the next alert of ecid (0: none, for the whole time), putting every alert it sees into all. */
  static JSONObject await(LinkedBlockingQueue<JSONObject> q, int ecid, List<JSONObject> all, int seconds) throws Exception {
    // seconds * 1000L keeps the product in long; a null from TestErnie.next(q, 1) just loops back
    // to the deadline check.
    long until = System.currentTimeMillis() + seconds * 1000L;
    while(System.currentTimeMillis() < until) {
      JSONObject a = TestErnie.next(q, 1);
      if(a == null) continue;
      all.add(a.getJSONObject("sev"));
      if(a.getJSONObject("sev").getInt("self_event_criteria_id") == ecid) return a.getJSONObject("sev");
    }
    // Null on timeout, so callers that dereference the result fail when an expected alert never
    // comes.
    return null;
  }

  @Test
  public void transformRulesJudgeTheFetchedRollup() throws Exception {
    LinkedBlockingQueue<JSONObject> q = TestErnie.listen("noit.alerts.sev");
    List<JSONObject> all = new ArrayList<JSONObject>();
    JSONObject simple = null, hw = null;
    // The fetch runs on its own thread: the first samples judge nothing, later ones the rollup.
    for(int i = 0; i < 30 && (simple == null || hw == null); i++) {
      // Up to 30 rounds, each publishing three samples and collecting alerts for one second. The
      // loop stops once raised alerts for both criterion 1 and criterion 3 have been seen.
      TestErnie.publish(TestErnie.mline("noit1", "c_1_101::http", U1, "duration", "n", 42) + "\n"
        + TestErnie.mline("noit1", "c_1_101::http", U1, "latency", "n", 42) + "\n"
        + TestErnie.mline("noit1", "c_1_102::http", U2, "conns", "n", 50));
      await(q, 0, all, 1);
      // Rescans everything collected so far, so the last raised alert seen for each criterion is
      // kept.
      for(JSONObject a : all) {
        if(a.getInt("self_priority") != CLEAR && a.getInt("self_event_criteria_id") == 1) simple = a;
        if(a.getInt("self_priority") != CLEAR && a.getInt("self_event_criteria_id") == 3) hw = a;
      }
    }
    assertNotNull(all.toString(), simple);
    assertEquals(1, simple.getInt("self_priority"));
    // The sample was 42, under the maximum of 100. An alert with value 150.0 therefore shows the
    // rule judged the fetched duration.
    assertEquals("150.0", simple.getString("value"));
    assertEquals("SnowthSimpleFetch", simple.getJSONObject("rule").getString("transform"));
    assertNotNull(all.toString(), hw);
    assertEquals(3, hw.getInt("self_priority"));
    // Only "above the maximum of 3" is asserted, because the fetched value for the cycling 20 to
    // 22 series is not fixed.
    assertTrue(hw.toString(), Double.parseDouble(hw.getString("value")) > 3);
    for(JSONObject a : all)
      if(a.getInt("self_event_criteria_id") == 2) assertEquals(a.toString(), CLEAR, a.getInt("self_priority"));
    // The admin JSON dump of rule 1 carries the fetched row under the key tranform_details, with
    // its v and the judged value both 150.
    JSONObject rule = new JSONObject(TestErnie.get("/admin/rules/1/" + U1 + "/duration?output=json"))
      .getJSONArray("numeric_rules").getJSONObject(0).getJSONArray("rules").getJSONObject(0);
    assertEquals(150.0, rule.getJSONObject("tranform_details").getDouble("v"), 0);
    assertEquals(150.0, rule.getDouble("value"), 0);
  }

  @Test
  public void mtLinesDriveOnlyCaqlTransformRules() throws Exception {
    LinkedBlockingQueue<JSONObject> q = TestErnie.listen("noit.alerts.sev");
    List<JSONObject> all = new ArrayList<JSONObject>();
    // mem has only a plain rule, so its MT line must raise nothing. For cpu, "1:15,2:3" trips the
    // ordering-1 rule (15 > 10), giving priority 1 and value 15.
    TestErnie.publish(mt(U3, "mem", 500, "1:500") + "\n" + mt(U3, "cpu", 7, "1:15,2:3"));
    JSONObject a = await(q, 5, all, 20);
    assertNotNull(a);
    assertEquals(1, a.getInt("self_priority"));
    assertEquals("15.0", a.getString("value"));
    for(JSONObject o : all) // the MT line for mem met a rule that is no CAQL transform rule: dropped
      assertNotEquals(o.toString(), 6, o.getInt("self_event_criteria_id"));
    // Now value 1 is 5, under 10, and value 2 is 8, over 5, so the ordering-2 rule fires at
    // priority 2 with value 8.
    TestErnie.publish(mt(U3, "cpu", 7, "1:5,2:8"));
    a = await(q, 5, all, 20);
    assertEquals(2, a.getInt("self_priority"));
    assertEquals("8.0", a.getString("value"));
    // A plain line for mem is judged by its ordinary rule: 500 is over 100, which gives priority
    // 3.
    TestErnie.publish(TestErnie.mline("noit1", "c_1_103::http", U3, "mem", "n", 500));
    assertEquals(3, await(q, 6, all, 20).getInt("self_priority"));
    TestErnie.publish(mt(U3, "disk", 7, "1:15")); // a CAQL rule with a windowing function: its rules dump as JSON
    // 15 exceeds the maximum of 10, so priority 1.
    assertEquals(1, await(q, 7, all, 20).getInt("self_priority"));
    JSONObject rule = new JSONObject(TestErnie.get("/admin/rules/1/" + U3 + "/disk?output=json"))
      .getJSONArray("numeric_rules").getJSONObject(0).getJSONArray("rules").getJSONObject(0);
    assertEquals(15.0, rule.getDouble("value"), 0);
  }

  @Test
  public void transformValueBranches() throws Exception {
    // Queries the server directly, without Ernie, to check how single fetched rows turn into
    // values.
    SnowthClient c = new SnowthClient(new String[] { "127.0.0.1:" + PORT });
    Map<String, String> p = new HashMap<String, String>();
    p.put("period", "300"); p.put("start", "3000"); p.put("end", "3900"); p.put("type", "value"); p.put("context", "simple");
    SnowthNumericExData[] rows = c.fetch_extension(V, "x", "simple", p); // v 10, 14, 12
    // A simple value returns the row's v (10) whatever the sample, so 99 is ignored. Field "p"
    // gives null on the first row and 10 on the second.
    SnowthSimpleValue s = new SnowthSimpleValue().build(rows[0]);
    assertEquals(10.0, s.transform(99.0), 0);
    assertEquals(10.0, s.transform(99.0, "v"), 0);
    assertNull(s.transform(99.0, "p"));
    assertEquals(10.0, new SnowthSimpleValue().build(rows[1]).transform(99.0, "p"), 0);
    p.put("context", "predictive");
    rows = c.fetch_extension(V, "x", "lua/holtwinters", p); // 3300: p 10; 3600: p 12, dev sqrt(8)
    // Three points within the window give two prediction rows, and the first of them yields null.
    assertEquals(2, rows.length);
    assertNull(new SnowthPredictionValue().build(rows[0]).transform(18.0));
    SnowthPredictionValue pv = new SnowthPredictionValue().build(rows[1]);
    // (18 - 12) / sqrt(8) is the sample's distance from the prediction 12 in units of the
    // deviation. An empty field name gives the same result, and "v" returns 12.
    assertEquals(6 / Math.sqrt(8), pv.transform(18.0), 1e-9);
    assertEquals(6 / Math.sqrt(8), pv.transform(18.0, ""), 1e-9);
    assertEquals(12.0, pv.transform(18.0, "v"), 0);
    rows = c.fetch_extension(V, "flat", "predict", p);
    assertNull(new SnowthPredictionValue().build(rows[1]).transform(18.0)); // dev 0
  }

  @Test
  public void fetchQueries() throws Exception {
    // Builds the transforms from the same config Ernie runs with; only the query map is built, and
    // no fetch is made.
    StratconConfig conf = new StratconConfig(TestErnie.config());
    Map<String, String> opts = new LinkedHashMap<String, String>();
    opts.put("extension", "mine");
    opts.put("_offset_seconds", "60");
    // 1000123456 ms is 1000123 s; 1000123 / 300 is 3333 whole periods, and 3333 * 300 = 999900.
    long ms = 1000123456L; // period 999900 of the sample's 300 s rollup
    SnowthHWFetch hw = new SnowthHWFetch(conf);
    HashMap<String, String> q = hw.getTransformMap(UUID.randomUUID(), "m", FaultRulesNumeric.WindowingFunction.COUNTER, "SnowthHWFetch", opts, ms);
    assertEquals("predictive", q.get("context"));
    assertEquals("counter", q.get("type"));
    assertEquals("300", q.get("period"));
    // The expected window runs from 999060 to 1000860, which is 1800 s or six 300 s periods.
    assertEquals("999060", q.get("start"));
    assertEquals("1000860", q.get("end"));
    // extension is not passed on as a query parameter, and the HW fetch answers lua/holtwinters
    // even though opts names mine.
    assertFalse(q.containsKey("extension"));
    assertEquals("lua/holtwinters", hw.extension(opts));
    SnowthSimpleFetch simple = new SnowthSimpleFetch(conf);
    // The type option reaches the query as given, and the simple fetch keeps the configured
    // extension.
    opts.put("type", "derivative");
    q = simple.getTransformMap(UUID.randomUUID(), "m", FaultRulesNumeric.WindowingFunction.NONE, "SnowthSimpleFetch", opts, ms);
    assertEquals("simple", q.get("context"));
    assertEquals("derivative", q.get("type"));
    assertEquals("mine", simple.extension(opts));
  }
}
