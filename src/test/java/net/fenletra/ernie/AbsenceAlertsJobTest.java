/*
 * Starts Ernie once for the class on a seeded database and subscribes a queue to the alerts
 * exchange. Every alert received is stored in got with its local arrival time. Setup publishes
 * selfcheck bursts for noitS and noitP, keeps noitS alive from a background thread until stop()
 * sets done, waits for noitS's pulse 1, records stableAt, and then publishes a metric line and two
 * schedule lines. Each test polls got with await until a deadline measured from t0 or stableAt.
 */
package net.fenletra.ernie;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Absence alerts and broker stability, through one Ernie started as main() starts it. noitS sends
 * selfchecks all along (stable), noitP sends one burst of 18 (stable, then silent), noitU is only
 * known to the database (unstable). Every absence window is 2 s, so timers fire 12 s after arming.
 */
public class AbsenceAlertsJobTest {
  /**
   * U plus one digit forms each check uuid; the digit matches the seed row's event_criteria_id,
   * and "9" is used only for selfchecks.
   */
  static final String U = "00000000-0000-4000-8000-00000000000";
  /**
   * A copy-on-write list, because the consumer thread adds alerts while tests iterate over it.
   */
  static final List<JSONObject> got = new CopyOnWriteArrayList<JSONObject>();
  static long t0, stableAt;
  /**
   * Volatile, so the keep-alive thread sees the write made by stop().
   */
  static volatile boolean done;

  @BeforeClass
  public static void start() throws Exception {
    TestErnie.freshDatabase(
      "INSERT INTO event_criteria (event_criteria_id, account_id, check_id, check_uuid, check_name, check_module, target, noit_cn, metric_name, metric_type) VALUES"
      + " (1, 1, 101, '" + U + "1', 'c_1_101::http', 'http', 't1', 'noitS', 'duration', 'numeric'),"
      + " (2, 2, 202, '" + U + "2', 'c_2_202::http', 'http', 't2', 'noitU', 'status', 'text'),"
      + " (3, 1, 103, '" + U + "3', 'ping', 'ping', 't1', 'noitS', 'rtt', 'numeric'),"
      + " (4, 3, 104, '" + U + "4', 'dns', 'dns', 't1', 'noitS', 'answer', 'text')",
      "INSERT INTO numeric_rules (event_criteria_id, absence, absence_window, priority, ordering) VALUES (1, true, 2, 2, 1), (3, true, 2, 4, 1)",
      "INSERT INTO text_rules (event_criteria_id, absence, absence_window, priority, ordering) VALUES (2, true, 2, 3, 1), (4, true, 2, 5, 1)",
      "INSERT INTO brokers VALUES ('noitU')");
    TestErnie.keystore();
    t0 = System.currentTimeMillis();
    TestErnie.start();
    String q = TestErnie.ch.queueDeclare().getQueue();
    TestErnie.ch.queueBind(q, TestErnie.ALERTS, "noit.alerts.#");
    // Messages are auto-acknowledged; "at" records the local arrival time in ms, which the timing
    // asserts compare.
    TestErnie.ch.basicConsume(q, true, (tag, d) -> got.add(new JSONObject(new String(d.getBody(), StandardCharsets.UTF_8))
        .put("at", System.currentTimeMillis())), tag -> { });
    for(int i = 0; i < 18; i++) publish(selfcheck("noitS", i));
    new Thread(() -> {
      // Starts at 18, so uptime keeps rising after the burst's 1000..1017, with one selfcheck
      // every 5 s.
      for(int i = 18; !done; i++) {
        try { Thread.sleep(5000); publish(selfcheck("noitS", i)); } catch(Exception e) { }
      }
    }).start();
    // The BrokerCheck thread began before start() returned; a burst 1.5 s later is under 30 s old
    // at its first check.
    Thread.sleep(1500);
    for(int i = 0; i < 18; i++) publish(selfcheck("noitP", i));
    JSONObject p = await(t0 + 45000, "maint", "noit", "noitS", "pulse", 1);
    assertNotNull("noitS never became stable", p);
    stableAt = System.currentTimeMillis();
    // A metric that stops now, and a timer started by message; a bad account id comes first.
    publish(TestErnie.mline("noitS", "dns", U + "4", "answer", "s", "ok"));
    publish("net.fenletra.ernie.AbsenceWindowEventHandler.schedule\tx1\t" + json(3));
    publish("net.fenletra.ernie.AbsenceWindowEventHandler.schedule\t1\t" + json(3));
  }

  @AfterClass
  public static void stop() {
    done = true;
  }

  /**
   * With n = 3 this names criteria row 3 (noitS, t1, ping, rtt), whose rule has priority 4.
   */
  static String json(int n) {
    return new JSONObject().put("agent", "noitS").put("target", "t1").put("module", "ping").put("name", "ping")
      .put("id", U + n).put("type", "numeric").put("metric_name", "rtt").put("value", "[[null]]").toString();
  }

  /**
   * Serializes publishes from the setup thread and the keep-alive thread.
   */
  static synchronized void publish(String line) throws Exception {
    TestErnie.publish(line);
  }

  static String selfcheck(String noit, int i) {
    long now = System.currentTimeMillis();
    // Seconds and zero-padded milliseconds, e.g. now = 5042 gives "5.042"; uptime is 1000 + i.
    return String.format("M\t%s\t%d.%03d\t%s`selfcheck`selfcheck`%s\tuptime\tL\t%d", noit, now / 1000, now % 1000,
        noit, U + "9", 1000 + i);
  }

  /* The first alert received whose part ("sev" or "maint") has the given values, waiting until the time given. */
  static JSONObject await(long until, String part, Object... kv) throws Exception {
    // Do-while, so got is checked at least once even when the deadline has already passed.
    do {
      next: for(JSONObject o : got) {
        if(!o.has(part)) continue;
        for(int i = 0; i < kv.length; i += 2)
          if(!String.valueOf(kv[i + 1]).equals(String.valueOf(o.getJSONObject(part).opt((String)kv[i])))) continue next;
        return o;
      }
      Thread.sleep(200);
    } while(System.currentTimeMillis() < until);
    return null;
  }

  @Test
  public void pulsesFollowSelfchecksAndSilence() throws Exception {
    JSONObject on = await(t0 + 50000, "maint", "noit", "noitP", "pulse", 1);
    assertNotNull("no pulse 1 for noitP", on);
    JSONObject off = await(t0 + 70000, "maint", "noit", "noitP", "pulse", 0);
    assertNotNull("no pulse 0 for noitP", off);
    assertTrue(off.getLong("at") > on.getLong("at"));
    // The pulse 0 must come after the pulse 1, with an age of at least 30.
    assertTrue(off.getJSONObject("maint").getDouble("age") >= 30);
    JSONObject s = new JSONObject(TestErnie.get("/broker/noitS"));
    assertEquals("noitS", s.getString("broker"));
    assertTrue(s.getBoolean("stable"));
    // An unknown broker is answered with an empty JSON object.
    assertEquals("{}", TestErnie.get("/broker/nobody"));
  }

  @Test
  public void brokersOfTheDatabaseAreTrackedFromTheStart() throws Exception {
    assertEquals("noitU", new JSONObject(TestErnie.get("/broker/noitU")).getString("broker"));
    assertNotNull(await(t0 + 45000, "maint", "noit", "noitU", "pulse", 0));
  }

  @Test
  public void preloadedTimersAlertForStableNoitsOnly() throws Exception {
    JSONObject a = await(stableAt + 15000, "sev", "uuid", U + "1", "self_priority", 2);
    assertNotNull("no absence alert for the stable noit's metric", a);
    assertEquals("absence", a.getJSONObject("sev").getJSONObject("rule").getString("rule"));
    assertEquals("noitS", a.getJSONObject("sev").getString("noit"));
    // The unstable noit's timer fired in the same pulse.
    assertNull(await(a.getLong("at") + 2000, "sev", "uuid", U + "2"));
  }

  @Test
  public void stoppedMetricAlertsAfterWindowAndBuffer() throws Exception {
    // The test takes self_priority Integer.MAX_VALUE as the clear sent for the live dns value.
    assertNotNull("no clear for the live value", await(stableAt + 5000, "sev", "uuid", U + "4", "self_priority", Integer.MAX_VALUE));
    JSONObject a = await(stableAt + 16000, "sev", "uuid", U + "4", "self_priority", 5);
    assertNotNull("no absence alert", a);
    assertTrue(a.getLong("at") - stableAt >= 12000);
  }

  @Test
  public void scheduleMessageStartsATimer() throws Exception {
    JSONObject a = await(stableAt + 16000, "sev", "uuid", U + "3", "self_priority", 4);
    assertNotNull("no absence alert", a);
    assertTrue(a.getLong("at") - stableAt >= 12000);
    // The line with a bad account id started no timer of its own.
    Thread.sleep(Math.max(0, stableAt + 17000 - System.currentTimeMillis()));
    int n = 0;
    for(JSONObject o : got) if(o.has("sev") && o.getJSONObject("sev").getString("uuid").equals(U + "3")) n++;
    assertEquals(1, n);
  }
}
