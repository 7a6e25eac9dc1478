/*
 * Gives every test a database, config, keystore and message exchanges of its own, derived from the
 * sample schema and config, and can start one Ernie inside the test JVM. Names and ports all carry
 * the instance number, so parallel checkouts do not collide. start() and listen() share the static
 * RabbitMQ channel; a test that does not call start() must set mq and ch itself before calling
 * listen() or publish(). Database and HTTP helpers connect to localhost.
 */
package net.fenletra.ernie;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.omniti.reconnoiter.StratconConfig;

import org.json.JSONObject;

/**
 * Test support: a database, config and exchanges of the tests' own, made from conf/schema.sql and
 * conf/ernie.conf, and one Ernie started in this JVM as main() starts it.
 */
public class TestErnie {
  /* -Dernie.test.instance=N keeps the runs of several checkouts on one machine apart. */
  static final int N = Integer.getInteger("ernie.test.instance", 0);
  public static final String DB = "ernie_test" + N;
  public static final String FIREHOSE = "noit.firehose.test" + N;
  public static final String ALERTS = "noit.alerts.test" + N;
  /**
   * Instances are 10 ports apart: N = 1 gives HTTP 18090, HB 18092 and SSL 43202. That leaves room
   * for the +3..+5 and +1..+3 offsets that the three-node test adds.
   */
  public static final int HTTP = 18080 + 10 * N, HB = 18082 + 10 * N, SSL = 43192 + 10 * N;
  public static final String KEYSTORE = "target/test.jks";
  public static final String KSPASS = "ernie-sample";

  static Ernie ernie;
  /**
   * Shared by listen() and publish(); set by start() or by the test itself.
   */
  static Connection mq;
  static Channel ch;

  /* Drops and makes the test database from conf/schema.sql, then runs the given SQL. */
  public static void freshDatabase(String... sql) throws Exception {
    try(java.sql.Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
        Statement s = c.createStatement()) {
      // FORCE lets the drop go through while leftover sessions from an earlier run still hold
      // connections.
      s.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
      s.execute("CREATE DATABASE " + DB);
    }
    try(java.sql.Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "");
        Statement s = c.createStatement()) {
      // The whole schema file goes through as one statement string. The extra SQL runs after it,
      // in the given order.
      s.execute(new String(Files.readAllBytes(Paths.get("conf/schema.sql")), StandardCharsets.UTF_8));
      for(String q : sql) s.execute(q);
    }
  }

  public static java.sql.Connection db() throws Exception {
    return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", "");
  }

  /* The sample config pointed at the tests' database, ports, journal and exchanges. */
  public static String config(String... extra) throws Exception {
    // Each replace matches exact sample text; text that does not match is left as the sample has
    // it.
    String conf = new String(Files.readAllBytes(Paths.get("conf/ernie.conf")), StandardCharsets.UTF_8)
      .replace("/ernie</url>", "/" + DB + "</url>")
      .replace("<port>8080</port>", "<port>" + HTTP + "</port>")
      .replace("<port>8082</port>", "<port>" + HB + "</port>")
      .replace("<sslport>43191</sslport>", "<sslport>" + SSL + "</sslport>")
      .replace("<journal>/tmp/ernie.jlog</journal>", "<journal>" + new File("target/test.jlog").getAbsolutePath() + "</journal>")
      .replace("<path>conf/ernie.jks</path>", "<path>" + KEYSTORE + "</path>")
      .replace("<exchange>noit.firehose</exchange>", "<exchange>" + FIREHOSE + "</exchange>")
      .replace("<exchange>noit.alerts</exchange>", "<exchange>" + ALERTS + "</exchange>");
    // Extras are taken as search/replacement pairs, applied after the base replacements; an odd
    // last element is ignored.
    for(int i = 0; i + 1 < extra.length; i += 2) conf = conf.replace(extra[i], extra[i + 1]);
    // A new temp file on each call, so concurrent nodes never share a config file.
    File f = File.createTempFile("ernie", ".conf", new File("target"));
    Files.write(f.toPath(), conf.getBytes(StandardCharsets.UTF_8));
    return f.getPath();
  }

  public static void keystore() throws Exception {
    // An existing keystore is kept, which preserves certificate entries that other tests have
    // added to it.
    if(new File(KEYSTORE).exists()) return;
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "ernie", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=ernie",
        "-keystore", KEYSTORE, "-storetype", "JKS", "-storepass", KSPASS, "-keypass", KSPASS)
      .inheritIO().start();
    if(p.waitFor() != 0) throw new IllegalStateException("keytool failed");
  }

  /* Starts Ernie as main() does and waits until it leads the heartbeat. */
  public static void start(String... extra) throws Exception {
    keystore();
    org.apache.log4j.BasicConfigurator.configure();
    org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
    ernie = new Ernie(new StratconConfig(config(extra)));
    ernie.start();
    // Stops waiting after 100 tries of 100 ms, about 10 s.
    for(int i = 0; i < 100 && !Ernie.isLeader(); i++) Thread.sleep(100);
    ConnectionFactory f = new ConnectionFactory();
    f.setHost("127.0.0.1");
    mq = f.newConnection();
    ch = mq.createChannel();
  }

  /* A queue of the test's own bound to the alert exchange with the given key. */
  public static LinkedBlockingQueue<JSONObject> listen(String key) throws Exception {
    final LinkedBlockingQueue<JSONObject> got = new LinkedBlockingQueue<JSONObject>();
    // A server-named queue, exclusive to this connection and deleted with it.
    String q = ch.queueDeclare().getQueue();
    ch.queueBind(q, ALERTS, key);
    // Messages are auto-acknowledged and parsed on the consumer thread into a thread-safe queue.
    ch.basicConsume(q, true, (tag, d) -> got.add(new JSONObject(new String(d.getBody(), StandardCharsets.UTF_8))), tag -> { });
    return got;
  }

  public static void publish(String line) throws Exception {
    ch.basicPublish(FIREHOSE, "check.test", null, line.getBytes(StandardCharsets.UTF_8));
  }

  /* An M line for now. */
  public static String mline(String noit, String check, String uuid, String metric, String type, Object value) {
    long now = System.currentTimeMillis();
    // The time is seconds with three-digit milliseconds: 12345 ms gives "12.345". The check and
    // UUID are joined into the backquoted name that follows.
    return String.format("M\t%s\t%d.%03d\tt1`mod`%s`%s\t%s\t%s\t%s", noit, now / 1000, now % 1000, check, uuid, metric, type, value);
  }

  public static JSONObject next(LinkedBlockingQueue<JSONObject> q, int seconds) throws Exception {
    // Returns null if nothing arrives within the given seconds.
    return q.poll(seconds, TimeUnit.SECONDS);
  }

  public static String get(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + HTTP + path).openConnection();
    // Status 400 and above is read from the error stream, so the error body comes back instead of
    // an exception.
    try(InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
