/*
 * Connects to Ernie's SSL port as a client whose certificate Ernie's keystore trusts, and
 * exercises that port's commands. Each command is a 4-byte int written first: a named feed resumed
 * from its checkpoint, a temporary feed, a capabilities listing and a livestream of one composite.
 * Plain HTTP requests go over the same port instead. Setup makes the peer key pair, adds its
 * certificate to Ernie's keystore and builds the client TLS context before Ernie starts. A last
 * test stresses listener registration directly in the JVM.
 */
package net.fenletra.ernie;

import static org.junit.Assert.*;

import com.omniti.labs.jlog;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.*;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/* The noit port: a peer whose certificate (CN=feedpeer) the keystore trusts pulls the journal. */
public class NoitFeedTest {
  static final String PEER = "target/feedpeer.jks", PW = "feedpeer";
  static SSLContext ctx;

  static KeyStore load(String path, String pw) throws Exception {
    KeyStore ks = KeyStore.getInstance("JKS");
    try(InputStream in = new FileInputStream(path)) { ks.load(in, pw.toCharArray()); }
    return ks;
  }

  @BeforeClass
  public static void start() throws Exception {
    TestErnie.keystore();
    if(!new File(PEER).exists()) {
      // Generated only once and reused on later runs.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "feedpeer",
          "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=feedpeer, O=test",
          "-keystore", PEER, "-storetype", "JKS", "-storepass", PW, "-keypass", PW).inheritIO().start();
      assertEquals(0, p.waitFor());
    }
    KeyStore peer = load(PEER, PW), server = load(TestErnie.KEYSTORE, TestErnie.KSPASS);
    // The peer's certificate is stored in Ernie's keystore as a trusted entry, and the keystore is
    // saved before TestErnie.start() runs.
    server.setCertificateEntry("feedpeer", peer.getCertificate("feedpeer"));
    try(OutputStream o = new FileOutputStream(TestErnie.KEYSTORE)) { server.store(o, TestErnie.KSPASS.toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(peer, PW.toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The client trusts whatever Ernie's keystore holds, including Ernie's own self-signed
    // certificate.
    tmf.init(server);
    ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    CompositeJobTest.freshJournal();
    TestErnie.freshDatabase();
    TestErnie.start();
  }

  static class Peer {
    SSLSocket s;
    DataInputStream in;
    DataOutputStream out;
    /**
     * A cmd of 0 writes nothing, which lets http() send a request line instead of a command.
     */
    Peer(int cmd) throws Exception {
      s = (SSLSocket)ctx.getSocketFactory().createSocket("127.0.0.1", TestErnie.SSL);
      s.setSoTimeout(20000);
      in = new DataInputStream(s.getInputStream());
      // Writes are buffered, so each command or checkpoint needs a flush.
      out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
      if(cmd != 0) { out.writeInt(cmd); out.flush(); }
    }
    /**
     * Log and marker of the last record that batch() read; until() sends them back as the
     * checkpoint.
     */
    int log, marker;
    /* Ernie answers close_notify only when it next reads: do not wait for that. */
    void close() throws Exception {
      s.setSoTimeout(100);
      s.close();
    }
    /* One journal batch, as "marker text" lines. */
    List<String> batch() throws Exception {
      List<String> got = new ArrayList<String>();
      // Each record is log, marker, two ints that are not used, then a length-prefixed payload. A
      // count of 0 gives an empty list.
      for(int n = in.readInt(); n > 0; n--) {
        log = in.readInt();
        marker = in.readInt();
        in.readInt();
        in.readInt();
        byte[] d = new byte[in.readInt()];
        in.readFully(d);
        got.add(marker + " " + new String(d, StandardCharsets.UTF_8));
      }
      return got;
    }
    /* Batches, checkpointed, until one holds text; that one is checkpointed only when asked. */
    List<String> until(String text, boolean checkpoint) throws Exception {
      while(true) {
        List<String> b = batch();
        boolean found = b.toString().contains(text);
        // The checkpoint is the last record of the batch, so acknowledging a batch also
        // acknowledges every record in it.
        if(!found || checkpoint) { out.writeInt(log); out.writeInt(marker); out.flush(); }
        if(found) return b;
      }
    }
  }

  static String http(String request) throws Exception {
    Peer p = new Peer(0);
    p.out.write((request + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    p.out.flush();
    // Reads until the server closes the connection, which an HTTP/1.0 request allows.
    return new String(p.in.readAllBytes(), StandardCharsets.UTF_8);
  }

  static String awaitFeed(String text, boolean present) throws Exception {
    String feed = "";
    // Polls up to 100 times, 200 ms apart, about 20 s. The last feed listing is the assertion
    // message.
    for(int i = 0; i < 100 && feed.contains(text) != present; i++, Thread.sleep(200)) feed = http("GET /feed");
    assertEquals(feed, present, feed.contains(text));
    return feed;
  }

  static void write(String line) throws Exception {
    ErnieJournal.getWriter().write(line);
  }

  @Test
  public void feedNamedByCertificateResumesFromCheckpoint() throws Exception {
    // The feed's subscriber name comes from the certificate's CN, feedpeer.
    Peer p = new Peer(0xda7afeed);
    awaitFeed("<subscriber>feedpeer</subscriber>", true);
    write("feedtest-1\n");
    p.until("feedtest-1", true);
    write("feedtest-2\n");
    // The batch holding feedtest-2 is left unacknowledged, so reconnecting must deliver its first
    // record again.
    List<String> unchecked = p.until("feedtest-2", false);
    p.close();
    Peer again = new Peer(0xda7afeed);
    assertEquals(unchecked.get(0), again.until("feedtest-2", true).get(0));
    again.close();
  }

  @Test
  public void tempFeedCapabilitiesAndPortHttp() throws Exception {
    Peer capa = new Peer(0x43415041);
    // The capabilities answer is read to end of stream, so Ernie closes after sending it.
    String xml = new String(capa.in.readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(xml, xml.contains("<command name=\"livestream_transit\" version=\"1.0\" code=\"0xfa57feed\"/>"));
    String json = http("GET /capa.json");
    assertTrue(json, json.startsWith("HTTP/1.1 200 OK"));
    // The substring keeps the blank line before the body; JSONObject skips that leading
    // whitespace.
    assertEquals("ernie", new JSONObject(json.substring(json.indexOf("\r\n\r\n"))).getString("product"));

    Peer temp = new Peer(0x7e66feed);
    // Temporary subscribers are listed with a leading "~".
    awaitFeed("<subscriber>~", true);
    write("temptest\n");
    temp.until("temptest", true);
    temp.close();
    write("after\n");
    awaitFeed("<subscriber>~", false);

    // A subscriber added straight to the journal: the first DELETE removes it (204), and the
    // second finds nothing (404).
    new jlog(CompositeJobTest.JOURNAL).add_subscriber("gone", jlog.jlog_position.JLOG_END);
    assertTrue(http("DELETE /feed/gone").startsWith("HTTP/1.1 204"));
    assertTrue(http("DELETE /feed/gone").startsWith("HTTP/1.1 404"));
  }

  @Test
  public void livestreamFollowsAReplacedCompositeUntilRemoved() throws Exception {
    String l = "cccccccc-0000-4000-8000-00000000000c", x = "55555555-5555-4555-8555-555555555555";
    String add = "net.fenletra.ernie.CompositeMetricAddEventHandler\tx\t" + l + "\tweb1\tcomposite\tlive\tlv\t60000\t"
        + "metric:average(" + x + ",'x',60000)";
    TestErnie.publish(add);
    TestErnie.publish(TestErnie.mline("noit1", "c", x, "x", "n", 4));
    // Re-adding the same id replaces the composite's expression; the loop then waits up to 5 s for
    // /composite to show the change.
    TestErnie.publish(add + " * 10");
    for(int i = 0; i < 50 && !TestErnie.get("/composite/" + l).contains("* 10"); i++) Thread.sleep(100);
    Peer p = new Peer(0xfa57feed);
    // After the command come a 4-byte period and the 36 bytes of the composite's UUID.
    p.out.writeInt(60000);
    p.out.write(l.getBytes(StandardCharsets.UTF_8));
    p.out.flush();
    Thread.sleep(1000);
    TestErnie.publish(TestErnie.mline("noit1", "c", x, "x", "n", 4));
    String line;
    do {
      byte[] b = new byte[p.in.readInt()];
      p.in.readFully(b);
      line = new String(b, StandardCharsets.UTF_8);
    } while(line.endsWith("\t0.0\n"));
    assertTrue(line, line.contains("web1`composite`live`" + l + "\tlv\tn\t40.0\n"));
    TestErnie.publish("net.fenletra.ernie.CompositeMetricRemoveEventHandler\tx\t" + l);
    try {
      while(true) p.in.readFully(new byte[p.in.readInt()]);
    } catch(EOFException ended) { }
  }

  @Test
  public void livestreamListenersComeAndGoWhileLinesArePublished() throws Exception {
    UUID id = UUID.randomUUID();
    MetricListener.MLQ kept = MetricListener.addListener(id, 0);
    AtomicBoolean done = new AtomicBoolean();
    // Another thread keeps adding and abandoning listeners for the same id while lines are
    // published.
    Thread t = new Thread(() -> { while(!done.get()) MetricListener.addListener(id, 0).abandon(); });
    t.start();
    try {
      for(int i = 0; i < 200000; i++) MetricListener.publish(id, 0, "x\n");
    } finally { done.set(true); t.join(); }
    // Every one of the 200000 lines must reach the listener registered first.
    assertEquals(200000, kept.bq.size());
  }
}
