/*
 * Launches Ernie as a child JVM through main with a config file from TestErnie.config, and reads
 * its stdout and stderr as one stream. A normal start must log ready, leader and consuming, count
 * a published M line in /resmon and accept a connection on the SSL port. A start whose HTTP port
 * is taken must log a BindException, and one pointed at a database on port 1 must exit with status
 * 2.
 */
package net.fenletra.ernie;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.junit.Test;

/* Ernie's start, from main, with the sample config pointed at the tests' database and ports. */
public class ErnieStartTest {
  static Process launch(String conf) throws Exception {
    // The child runs the same java binary and classpath as the test JVM; merging stderr brings log
    // lines and stack traces into one stream.
    return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "net.fenletra.ernie.Ernie", conf)
      .redirectErrorStream(true).start();
  }

  @Test
  public void startsLeadsServesAndConsumes() throws Exception {
    TestErnie.freshDatabase();
    TestErnie.keystore();
    Process p = launch(TestErnie.config());
    final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
    // Drains the child's output so it never blocks on a full pipe; the thread ends at end of
    // stream when the child dies.
    new Thread(() -> { try { String l; while((l = out.readLine()) != null) lines.add(l); } catch(Exception e) { } }).start();
    try {
      boolean ready = false, leader = false, consuming = false;
      long until = System.currentTimeMillis() + 30000;
      // Each flag latches once its line is seen, in any order, within 30 s.
      while(!(ready && leader && consuming) && System.currentTimeMillis() < until) {
        String l = lines.poll(1, TimeUnit.SECONDS);
        if(l == null) continue;
        ready |= l.contains("Ernie ready...");
        leader |= l.contains("Leader is now: me");
        consuming |= l.contains("consuming from");
      }
      assertTrue("ready", ready);
      assertTrue("leader", leader);
      assertTrue("consuming", consuming);

      ConnectionFactory f = new ConnectionFactory();
      f.setHost("127.0.0.1");
      try(Connection c = f.newConnection(); Channel ch = c.createChannel()) {
        // Published straight to the firehose exchange with routing key check.x, bypassing
        // TestErnie.publish.
        ch.basicPublish(TestErnie.FIREHOSE, "check.x", null, TestErnie.mline("noit1", "c_1_2::http",
            "11111111-2222-3333-4444-555555555555", "duration", "n", 12).getBytes());
      }
      String resmon = "";
      // Up to 50 polls, 200 ms apart, until the M counter shows up.
      for(int i = 0; i < 50 && !resmon.contains("<metric name=\"M\""); i++) {
        Thread.sleep(200);
        resmon = TestErnie.get("/resmon");
      }
      assertTrue(resmon, resmon.contains("service=\"core\""));
      assertTrue(resmon, resmon.contains("<metric name=\"isleader\" type=\"i\">1</metric>"));
      assertTrue(resmon, resmon.contains("<metric name=\"M\""));
      // A plain TCP connect shows the SSL listener is bound.
      new Socket("127.0.0.1", TestErnie.SSL).close();
      assertTrue(p.isAlive());
    } finally {
      // Runs even when an assertion fails, so no child is left running.
      p.destroy();
      p.waitFor();
    }
  }

  @Test
  public void logsAServerThatCannotStart() throws Exception {
    TestErnie.freshDatabase();
    TestErnie.keystore();
    // Holding the HTTP port makes the child's bind fail.
    try(ServerSocket taken = new ServerSocket(TestErnie.HTTP)) {
      Process p = launch(TestErnie.config());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // ByteArrayOutputStream's methods are synchronized, so toString can be read while the copy
      // runs.
      new Thread(() -> { try { p.getInputStream().transferTo(out); } catch(Exception e) { } }).start();
      for(int i = 0; i < 100 && !out.toString().contains("BindException"); i++) Thread.sleep(100);
      p.destroy();
      p.waitFor();
      assertTrue(out.toString(), out.toString().contains("java.net.BindException: Address already in use"));
    }
  }

  @Test
  public void exitsWithStatusTwoWhenTheDatabaseIsDown() throws Exception {
    // The database address is edited to port 1; the child gets up to 60 s to exit.
    Process p = launch(TestErnie.config("127.0.0.1:5432", "127.0.0.1:1"));
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    assertEquals(2, p.exitValue());
  }
}
