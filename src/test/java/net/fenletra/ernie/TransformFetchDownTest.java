/*
 * Checks that when a numeric rule's SnowthSimpleFetch transform cannot reach its time-series
 * server, Ernie logs the failure with a SnowthClientException, raises no alert from the over-bound
 * samples and writes nothing to error_log. A log4j appender captures events from Ernie's logger,
 * and the database gets one criterion with one transform rule. After four samples, the test
 * inspects the captured events, the alert queue and the error table.
 */
package net.fenletra.ernie;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import net.fenletra.snowth.SnowthClientException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONObject;
import org.junit.Test;

/* Issue 8: a transform rule whose time-series node is down (nothing listens where the config points). */
public class TransformFetchDownTest {
  static final String U = "bbbbbbbb-0000-4000-8000-00000000000d";

  @Test
  public void failedFetchIsLoggedAndMakesNoAlert() throws Exception {
    // Copy-on-write, because events are added from whichever thread logs while the test thread
    // iterates the list afterwards.
    final List<LoggingEvent> logged = new CopyOnWriteArrayList<LoggingEvent>();
    Logger.getLogger(Ernie.class.getName()).addAppender(new AppenderSkeleton() {
      protected void append(LoggingEvent e) { logged.add(e); }
      public void close() { }
      public boolean requiresLayout() { return false; }
    });
    TestErnie.freshDatabase(
      "INSERT INTO event_criteria VALUES (1, 1, 101, '" + U + "', 'c_1_101::http', 'http', 't', 'noit1', 'duration', 'numeric')",
      "INSERT INTO numeric_rules (event_criteria_id, maximum, transform, transform_options, priority, ordering) "
        + "VALUES (1, 100, 'SnowthSimpleFetch', 'extension=simple', 1, 1)");
    // The second address uses port 18089 + 10 * N, and this class starts no server on it, so the
    // transform's fetches have nothing to reach.
    TestErnie.start("127.0.0.1:8112", "127.0.0.1:" + (18089 + 10 * TestErnie.N));
    LinkedBlockingQueue<JSONObject> q = TestErnie.listen("noit.alerts.sev");
    boolean failed = false, said = false;
    for(int i = 0; i < 4; i++) { // 500 is past the bound: judged raw, it would alert
      TestErnie.publish(TestErnie.mline("noit1", "c_1_101::http", U, "duration", "n", 500));
      // The one-second pause gives Ernie time to attempt the fetch and log its failure before the
      // events are scanned.
      Thread.sleep(1000);
    }
    for(LoggingEvent e : logged) {
      // Both flags are OR-ed over all events, so one matching event of each kind is enough; the
      // message and the throwable need not come from the same event.
      said |= ("Problem loading metric: " + U + " : duration").equals(e.getMessage());
      failed |= e.getThrowableInformation() != null && e.getThrowableInformation().getThrowable() instanceof SnowthClientException;
    }
    assertTrue(said);
    assertTrue(failed);
    int alerts = 0;
    // Drains alerts until TestErnie.next(q, 2) returns null. Each alert must be a clear
    // (Integer.MAX_VALUE), and a raised alert fails with its JSON as the message.
    for(JSONObject a = TestErnie.next(q, 2); a != null; a = TestErnie.next(q, 2), alerts++)
      assertEquals(a.toString(), Integer.MAX_VALUE, a.getJSONObject("sev").getInt("self_priority"));
    assertEquals(1, alerts); // the first sample's clear, from the fallback rule
    try(java.sql.Connection c = TestErnie.db(); ResultSet r = c.createStatement().executeQuery("SELECT count(*) FROM error_log")) {
      r.next();
      assertEquals(0, r.getInt(1)); // client failures are not written to the error table
    }
  }
}
