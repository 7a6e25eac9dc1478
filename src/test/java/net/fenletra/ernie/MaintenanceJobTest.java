/*
 * Runs one in-process Ernie against five event criteria, one per account, and drives maintenance
 * windows both through update messages on the firehose and through rows preloaded in the
 * maintenance table. Each test watches the alert exchange for window state messages and severity
 * alerts. Every alert read so far goes through one shared arrival list, so a message one await
 * skips stays available to later awaits, including those in other tests. Windows and criteria are
 * split by account so the tests do not hold each other's metrics.
 */
package net.fenletra.ernie;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/* Maintenance windows, from messages and the maintenance table, as a started Ernie runs them. */
public class MaintenanceJobTest {
  static final String U1 = "11111111-0000-0000-0000-000000000001", U2 = "22222222-0000-0000-0000-000000000002",
    U3 = "33333333-0000-0000-0000-000000000003", U4 = "44444444-0000-0000-0000-000000000004", U5 = "55555555-0000-0000-0000-000000000005";
  static LinkedBlockingQueue<JSONObject> alerts;
  /**
   * Messages already taken from the queue but not yet matched; shared by every test in the class.
   */
  static ArrayList<JSONObject> kept = new ArrayList<JSONObject>();

  static long now() { return System.currentTimeMillis() / 1000L; }

  /**
   * For example, criteria(1, 1, 10, U1, "latency") names the check c_1_10::http, the same name
   * metric(1, 10, ...) sends, so the two meet.
   */
  static String criteria(int ecid, int account, int check, String uuid, String metric) {
    return "INSERT INTO event_criteria VALUES (" + ecid + ", " + account + ", " + check + ", '" + uuid + "', 'c_" + account
      + "_" + check + "::http', 'http', 't1', 'noit1', '" + metric + "', 'numeric')";
  }

  @BeforeClass
  public static void start() throws Exception {
    long now = now();
    // Criteria 2 has two rules: maximum 50 at priority 1 and maximum 5 at priority 2. A load of 9
    // therefore breaks only priority 2, and 80 breaks priority 1. Window 100 covers host t1 of
    // account 2 for priority 1 and starts 8 s after this point.
    TestErnie.freshDatabase(criteria(1, 1, 10, U1, "latency"), criteria(2, 2, 20, U2, "load"),
      criteria(3, 3, 30, U3, "cpu"), criteria(4, 4, 40, U4, "mem"), criteria(5, 5, 50, U5, "disk"),
      "INSERT INTO numeric_rules (event_criteria_id, maximum, priority, ordering) VALUES"
        + " (1, 100, 1, 1), (2, 50, 1, 1), (2, 5, 2, 2), (3, 90, 1, 1), (4, 70, 1, 1), (5, 80, 1, 1)",
      "INSERT INTO maintenance VALUES (100, 2, 'host', 't1', '{1}', " + (now + 8) + ", " + (now + 600) + ", true),"
        // A longer window in the shard of accounts 1 and 5, that the shorter ones there must end before.
        + " (101, 5, 'metric', '99', '{1}', " + now + ", " + (now + 900) + ", true)");
    TestErnie.start();
    // The "#" key takes every alert, both window messages and severity alerts.
    alerts = TestErnie.listen("noit.alerts.#");
  }

  /**
   * Field order on the wire is action, item, type, priorities, start, stop, account, id, active;
   * item is sent before type.
   */
  static void maint(String action, String item, String type, String pris, long start, long stop, String account, int mid, String active) throws Exception {
    TestErnie.publish(String.join("\t", "net.fenletra.ernie.FaultMaintenanceEventHandler.update", "-", action, item, type,
      pris, "" + start, "" + stop, account, "" + mid, active));
  }

  static void metric(int account, int check, String uuid, String name, Object value) throws Exception {
    TestErnie.publish(TestErnie.mline("noit1", "c_" + account + "_" + check + "::http", uuid, name, "n", value));
  }

  static Predicate<JSONObject> window(int mid, String state) {
    return o -> o.has("maintenance") && o.getJSONObject("maintenance").getInt("maintenance_id") == mid
      && o.getJSONObject("maintenance").getString("state").equals(state);
  }

  static Predicate<JSONObject> sev(int ecid) {
    return o -> o.has("sev") && o.getJSONObject("sev").getInt("self_event_criteria_id") == ecid;
  }

  /* The first message, in arrival order, that matches, waiting up to the given seconds; null if none came. */
  static JSONObject await(Predicate<JSONObject> p, int seconds) throws Exception {
    // Kept messages are searched first on every pass; each newly polled message is appended and
    // checked on the next pass, until the deadline, for example 5000 ms after the call for seconds
    // = 5.
    long until = System.currentTimeMillis() + seconds * 1000L;
    while(true) {
      for(Iterator<JSONObject> it = kept.iterator(); it.hasNext(); ) {
        JSONObject o = it.next();
        if(p.test(o)) { it.remove(); return o; }
      }
      long left = until - System.currentTimeMillis();
      if(left <= 0) return null;
      JSONObject o = alerts.poll(left, TimeUnit.MILLISECONDS);
      if(o != null) kept.add(o);
    }
  }

  static boolean active(int mid) throws Exception {
    try(java.sql.Connection c = TestErnie.db();
        ResultSet rs = c.createStatement().executeQuery("SELECT active FROM maintenance WHERE maintenance_id = " + mid)) {
      // The row must exist; rs.next() is not checked.
      rs.next();
      return rs.getBoolean(1);
    }
  }

  /* A window from a message: starts, holds a breaking metric, is edited to end, ends, and replays it. */
  @Test
  public void windowFromMessageHoldsThenReplays() throws Exception {
    long now = now();
    try(java.sql.Connection c = TestErnie.db()) {
      // The row lets active(200) read the state Ernie writes back for this window.
      c.createStatement().execute("INSERT INTO maintenance VALUES (200, 1, 'check', '10', '{1,2}', " + now + ", " + (now + 600) + ", true)");
    }
    maint("add", "10", "check", "1,2", now, now + 600, "1", 200, "t");
    JSONObject start = await(window(200, "starting"), 5);
    assertNotNull("starting", start);
    assertEquals("[1,2]", start.getJSONObject("maintenance").getJSONArray("priorities").toString());
    // 300 breaks criteria 1's maximum of 100 at priority 1, which the window covers.
    metric(1, 10, U1, "latency", 300);
    assertNull("held", await(sev(1), 3));
    // Moving the stop to a second from now makes the window end almost at once.
    maint("modify", "10", "check", "1,2", now, now() + 1, "1", 200, "t");
    assertNotNull("edit", await(window(200, "edit"), 5));
    assertNotNull("ending", await(window(200, "ending"), 5));
    JSONObject replay = await(sev(1), 5);
    assertNotNull("replayed", replay);
    assertEquals("true", replay.getJSONObject("sev").getString("leaving_maintenance"));
    assertEquals("300.0", replay.getJSONObject("sev").getString("value"));
    assertEquals(1, replay.getJSONObject("sev").getInt("self_priority"));
    // Allows up to 20 × 100 ms for the active flag to turn false.
    for(int i = 0; i < 20 && active(200); i++) Thread.sleep(100);
    assertFalse("deactivated", active(200));
  }

  /* The preloaded window (starting a few seconds after Ernie leads) covers priority 1 only: priority 2 alerts, priority 1 clears it, and active f ends it. */
  @Test
  public void preloadedWindowCoversItsPrioritiesAndClears() throws Exception {
    // 15 s leaves room for the 8 s delay of window 100, counted from class setup.
    assertNotNull("starting", await(window(100, "starting"), 15));
    // 9 exceeds only the priority 2 maximum of 5, outside the window's priorities.
    metric(2, 20, U2, "load", 9);
    JSONObject open = await(sev(2), 5);
    assertNotNull("priority 2 is not covered", open);
    assertEquals(2, open.getJSONObject("sev").getInt("self_priority"));
    // 80 breaks the priority 1 maximum of 50, which the window covers, so the visible alert is a
    // clear at Integer.MAX_VALUE.
    metric(2, 20, U2, "load", 80);
    JSONObject clear = await(sev(2), 5);
    assertNotNull("cleared", clear);
    assertEquals(Integer.MAX_VALUE, clear.getJSONObject("sev").getInt("self_priority"));
    assertEquals("clear", clear.getJSONObject("sev").getJSONObject("rule").getString("rule"));
    maint("modify", "t1", "host", "1", now() - 5, now() + 600, "2", 100, "f");
    assertNotNull("ending", await(window(100, "ending"), 5));
    // Leaving the window replays the held priority 1 state.
    JSONObject replay = await(sev(2), 5);
    assertNotNull("replayed", replay);
    assertEquals(1, replay.getJSONObject("sev").getInt("self_priority"));
    assertEquals("true", replay.getJSONObject("sev").getString("leaving_maintenance"));
  }

  /* A window not yet started whose start is edited starts at its new start. */
  @Test
  public void editedFutureWindowStartsAtItsNewStart() throws Exception {
    long now = now();
    maint("add", "6", "account", "1", now + 30, now + 600, "6", 600, "t");
    // The original start is 30 s away, so a start inside the 5 s await comes only from the edited
    // start of now + 1.
    maint("modify", "6", "account", "1", now + 1, now + 600, "6", 600, "t");
    JSONObject start = await(window(600, "starting"), 5);
    assertNotNull("starting", start);
    assertEquals(now + 1, start.getJSONObject("maintenance").getLong("start_on"));
  }

  /* A window that an edit moves to another item holds that item's metrics. */
  @Test
  public void editMovesTheWindowToItsNewItem() throws Exception {
    long now = now();
    maint("add", "97", "metric", "1", now, now + 600, "4", 400, "t");
    assertNotNull("starting", await(window(400, "starting"), 5));
    // The item moves from 97 to 4, the criteria id of account 4's row.
    maint("modify", "4", "metric", "1", now, now + 600, "4", 400, "t");
    assertEquals("4", await(window(400, "edit"), 5).getJSONObject("maintenance").getString("maintenance_item"));
    // 75 breaks the maximum of 70 on criteria 4.
    metric(4, 40, U4, "mem", 75);
    assertNull("held", await(sev(4), 3));
  }

  /* Neither an unknown window with active f nor a bad account id makes a window. */
  @Test
  public void unknownInactiveAndMalformedChangeNothing() throws Exception {
    long now = now();
    // Window 300 was never added, and this edit marks it inactive.
    maint("modify", "3", "account", "1", now - 5, now + 600, "3", 300, "f");
    // The account id "x3" is not a number.
    maint("add", "3", "account", "1", now - 5, now + 600, "x3", 301, "t");
    // 95 breaks the maximum of 90, and with no window in force it alerts right away.
    metric(3, 30, U3, "cpu", 95);
    JSONObject a = await(sev(3), 5);
    assertNotNull("not held", a);
    assertEquals("false", a.getJSONObject("sev").getString("leaving_maintenance"));
    assertNull(await(o -> o.has("maintenance") && o.getJSONObject("maintenance").getInt("account_id") == 3, 2));
  }

  /* A window on one metric's criteria holds it until the window is removed; a removed window never starts. */
  @Test
  public void metricWindowHoldsUntilRemoved() throws Exception {
    long now = now();
    // Window 501 is removed before its start 2 s out; the last assertion checks it never started.
    maint("add", "98", "metric", "1", now + 2, now + 600, "5", 501, "t");
    maint("remove", "98", "metric", "1", now + 2, now + 600, "5", 501, "t");
    maint("add", "5", "metric", "1", now, now + 600, "5", 500, "t");
    assertNotNull("starting", await(window(500, "starting"), 5));
    // 85 breaks the maximum of 80 and is held.
    metric(5, 50, U5, "disk", 85);
    assertNull("held", await(sev(5), 3));
    maint("remove", "5", "metric", "1", now, now + 600, "5", 500, "t");
    metric(5, 50, U5, "disk", 86);
    JSONObject a = await(sev(5), 5);
    assertNotNull("alerts once removed", a);
    // Since await returns the first match in arrival order, 86.0 also shows that no replay of the
    // held 85 came before it.
    assertEquals("86.0", a.getJSONObject("sev").getString("value"));
    assertNull("removed before its start", await(window(501, "starting"), 1));
  }
}
