/*
 * Starts three Ernie processes on one machine, each with its own HTTP, SSL and journal settings
 * and id suffix, and checks that they settle on one leader, that only that leader reports an
 * alert, and that another node takes over once the leader is killed. Each node's standard output
 * is copied into a log buffer by a reader thread. Leadership is judged both from those logs and
 * from each node's /resmon metrics.
 */
package net.fenletra.ernie;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.rabbitmq.client.ConnectionFactory;

import org.json.JSONObject;
import org.junit.Test;

/* Three nodes on one machine, started from main with copies of the sample config: one leader. */
public class HeartBeatJobTest {
  /**
   * Check UUID shared by the criteria row and the metric line, so the metric matches criteria 1.
   */
  static final String U = "00000000-0000-0000-0000-000000000077";
  final Process[] nodes = new Process[3];
  final StringBuffer[] logs = new StringBuffer[3];

  /**
   * Node i answers HTTP on HTTP+3+i: with N=0 that is 18083, 18084 and 18085, clear of HB at
   * 18082. The read timeout bounds each probe to 5 s.
   */
  private String resmon(int i) throws Exception {
    java.net.URLConnection c = new URL("http://127.0.0.1:" + (TestErnie.HTTP + 3 + i) + "/resmon").openConnection();
    c.setReadTimeout(5000);
    try(InputStream in = c.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void oneLeaderPublishesAndAnotherTakesOver() throws Exception {
    TestErnie.freshDatabase(
      "INSERT INTO event_criteria VALUES (1, 1, 7, '" + U + "', 'c_1_7::mod', 'mod', 't1', 'noit1', 'duration', 'numeric')",
      "INSERT INTO numeric_rules (event_criteria_id, maximum, priority, ordering) VALUES (1, 100, 1, 1)");
    TestErnie.keystore();
    ConnectionFactory f = new ConnectionFactory();
    f.setHost("127.0.0.1");
    // This test never calls TestErnie.start(), so it opens the connection and channel that
    // listen() and publish() use itself.
    TestErnie.mq = f.newConnection();
    TestErnie.ch = TestErnie.mq.createChannel();
    // Declared here (topic, durable) so listen() can bind to the exchange before any node has
    // started.
    TestErnie.ch.exchangeDeclare(TestErnie.ALERTS, "topic", true, false, false, null);
    LinkedBlockingQueue<JSONObject> alerts = TestErnie.listen("noit.alerts.sev");
    try {
      for(int i = 0; i < 3; i++) {
        // Each extra pair is applied after the base replacements, so it matches the ports config()
        // has just written. The heartbeat port is left as config() sets it, the same for all three
        // nodes.
        String conf = TestErnie.config("<port>" + TestErnie.HTTP + "</port>", "<port>" + (TestErnie.HTTP + 3 + i) + "</port>",
            "<sslport>" + TestErnie.SSL + "</sslport>", "<sslport>" + (TestErnie.SSL + 1 + i) + "</sslport>",
            "test.jlog", "hb" + i + ".jlog", "4f50</id>", "4f5" + i + "</id>");
        nodes[i] = ErnieStartTest.launch(conf);
        final StringBuffer log = logs[i] = new StringBuffer();
        final BufferedReader out = new BufferedReader(new InputStreamReader(nodes[i].getInputStream()));
        // Appends to the StringBuffer are synchronized, so the test thread can read the log while
        // this thread fills it; draining the pipe also keeps the child from blocking on a full
        // output buffer.
        new Thread(() -> { try { String l; while((l = out.readLine()) != null) log.append(l).append('\n'); } catch(Exception e) { } }).start();
        Thread.sleep(500);
      }
      /* Ask once every node has held its first election, two seconds after its start. */
      for(int tries = 0; tries < 120 && !(logs[0].indexOf("Leader is now") >= 0 && logs[1].indexOf("Leader is now") >= 0
          && logs[2].indexOf("Leader is now") >= 0); tries++) Thread.sleep(250);
      int leader = -1;
      // A leader counts only when exactly one node reports isleader 1 and all three name the same
      // leader; otherwise it retries, up to 20 × 500 ms.
      for(int tries = 0; tries < 20 && leader < 0; tries++) {
        Thread.sleep(500);
        int leaders = 0;
        String named = null;
        boolean agree = true;
        for(int i = 0; i < 3; i++) {
          String r = resmon(i);
          if(r.contains("<metric name=\"isleader\" type=\"i\">1</metric>")) { leaders++; leader = i; }
          String l = r.replaceAll("(?s).*<metric name=\"leader\" type=\"s\">([^<]*)</metric>.*", "$1");
          // The first node's value sets the name the others must match. A value starting with '<'
          // is rejected, since replaceAll returns the whole body when the leader metric is
          // missing.
          agree &= l.equals(named == null ? (named = l) : named) && !l.startsWith("<");
        }
        if(!(agree && leaders == 1)) leader = -1;
      }
      assertTrue(logs[0].toString() + logs[1] + logs[2], leader >= 0);

      // 200 exceeds the maximum of 100 on criteria 1, so an alert is due.
      TestErnie.publish(TestErnie.mline("noit1", "c_1_7::mod", U, "duration", "n", 200));
      JSONObject sev = TestErnie.next(alerts, 10);
      assertNotNull(sev);
      // The reporter ends in the index of the node whose id suffix config() set, so only the
      // elected leader may have sent it.
      assertEquals("5a3c7f0e-1d2b-4c6a-9e8f-0b1c2d3e4f5" + leader, sev.getJSONObject("sev").getString("reporter"));
      // No second alert within 3 s: the other nodes did not report the same metric.
      assertNull(TestErnie.next(alerts, 3));

      nodes[leader].destroy();
      nodes[leader].waitFor();
      boolean taken = false;
      // Up to 40 × 250 ms, about 10 s, for a surviving node to log itself as leader.
      for(int tries = 0; tries < 40 && !taken; tries++) {
        Thread.sleep(250);
        for(int i = 0; i < 3; i++) taken |= i != leader && logs[i].toString().contains("Leader is now: me");
      }
      assertTrue(logs[0].toString() + logs[1] + logs[2], taken);
    } finally {
      // Skips slots left null when a launch failed, and waits for each process to exit.
      for(Process p : nodes) if(p != null) { p.destroy(); p.waitFor(); }
      TestErnie.mq.close();
    }
  }
}
