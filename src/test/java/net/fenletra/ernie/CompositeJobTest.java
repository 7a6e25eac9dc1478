/*
 * Starts Ernie on a fresh jlog journal at target/test.jlog and a database holding one composite
 * row, A, the sum of the 60 s averages of cpu and mem. Tests define a second composite, B, by
 * message, feed metrics over RabbitMQ and scan the journal for the lines they expect. Other tests
 * check the /composite pages and the selfcheck lines. Some feed Equation directly through push to
 * check window functions and evaluation, or check how CompositeMetric.addEquation rebinds sources.
 * Journal readers subscribe from the start under their own names, and await checkpoints past every
 * line it reads.
 */
package net.fenletra.ernie;

import static org.junit.Assert.*;

import com.omniti.labs.jlog;
import com.omniti.reconnoiter.event.NoitMetricNumeric;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.sql.PreparedStatement;
import java.util.*;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/* Composites defined by a row and by a message, fed by metrics over RabbitMQ, written to the journal. */
public class CompositeJobTest {
  /**
   * A is defined by the row inserted in start and B by a message in
   * compositesFromRowAndMessageReachTheJournal.
   */
  static final String A = "aaaaaaaa-0000-4000-8000-00000000000a", B = "bbbbbbbb-0000-4000-8000-00000000000b";
  static final String CPU = "11111111-1111-4111-8111-111111111111", MEM = "22222222-2222-4222-8222-222222222222";
  static final String DISK = "33333333-3333-4333-8333-333333333333";
  static final String JOURNAL = "target/test.jlog";
  static final String EQ_A = "metric:average(" + CPU + ",'cpu',60000) + metric:average(" + MEM + ",'mem',60000)";

  @BeforeClass
  public static void start() throws Exception {
    // Removing the journal first means a reader from JLOG_BEGIN sees only this run's lines.
    freshJournal();
    TestErnie.freshDatabase();
    try(java.sql.Connection c = TestErnie.db(); PreparedStatement s = c.prepareStatement(
        "INSERT INTO composites VALUES (?, 'web1', 'composite', 'sum', 'total', ?, 1000)")) {
      s.setString(1, A);
      s.setString(2, EQ_A);
      s.execute();
    }
    TestErnie.start();
  }

  static void freshJournal() throws Exception {
    Path p = Paths.get(JOURNAL);
    // Files.walk lists a directory before its contents, so reverse order deletes children first;
    // File.delete fails on a non-empty directory.
    if(Files.exists(p)) Files.walk(p).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
  }

  /* A reader of the whole journal. */
  static jlog reader(String name) throws Exception {
    jlog j = new jlog(JOURNAL);
    // Subscribing at JLOG_BEGIN before opening makes the reader start at the first line ever
    // written.
    j.add_subscriber(name, jlog.jlog_position.JLOG_BEGIN);
    j.open_reader(name);
    return j;
  }

  /* The next journal line that contains part and ends with end, waiting up to 15 s. */
  static String await(jlog r, String part, String end) throws Exception {
    // Polls every 200 ms for up to 15 s, each pass reading the interval of lines not yet
    // checkpointed.
    for(long until = System.currentTimeMillis() + 15000; System.currentTimeMillis() < until; Thread.sleep(200)) {
      jlog.Interval iv = r.read_interval();
      jlog.Id id = iv.getStart();
      for(int i = 0; i < iv.count(); i++, id.increment()) {
        String l = new String(r.read(id).getData(), StandardCharsets.UTF_8);
        // Each line read is checkpointed, matched or not. A line passed while looking for another
        // is never seen again by this reader, so awaits on one reader must follow journal order.
        r.read_checkpoint(id);
        if(l.contains(part) && l.endsWith(end)) return l;
      }
    }
    throw new AssertionError("no journal line " + part + "..." + end);
  }

  static void metric(String uuid, String name, Object v) throws Exception {
    TestErnie.publish(TestErnie.mline("noit1", "c", uuid, name, "n", v));
    Thread.sleep(5);
  }

  @Test
  public void compositesFromRowAndMessageReachTheJournal() throws Exception {
    jlog r = reader("job");
    TestErnie.publish("net.fenletra.ernie.CompositeMetricAddEventHandler\tx\t" + B + "\tweb1\tcomposite\tmax\tpeak\t1000\t"
        + "stats:max(metric:value(" + DISK + ",'disk',60000))");
    // Right after B is defined and before any disk data, its line ends in [[null]], and its first
    // field must be M.
    assertEquals("M", await(r, "web1`composite`max`" + B + "\tpeak\tn\t", "[[null]]\n").split("\t")[0]);
    metric(CPU, "cpu", 5);
    metric(MEM, "mem", 100);
    metric(CPU, "cpu", 9);
    metric(DISK, "disk", 3);
    metric(DISK, "disk", 8);
    // Average cpu (5 and 9) is 7 and average mem is 100, so A is 107.
    await(r, "web1`composite`sum`" + A + "\ttotal\tn\t", "\t107.0\n");
    // The largest disk value of 3 and 8 is 8.
    await(r, B, "\t8.0\n");
    TestErnie.publish("net.fenletra.ernie.CompositeMetricRemoveEventHandler\tx\t" + B);
    String got = "";
    // Removal is not seen at once, so the page is polled up to 50 times, 100 ms apart, until it
    // reports not defined.
    for(int i = 0; i < 50 && !got.contains("not defined"); i++, Thread.sleep(100)) got = TestErnie.get("/composite/" + B);
    assertEquals("not defined", new JSONObject(got).getString("error"));
  }

  @Test
  public void compositePages() throws Exception {
    JSONObject q = new JSONObject(TestErnie.get("/composite/queue"));
    assertTrue(q.getInt("queue_size") >= 1);
    assertTrue(q.getJSONObject("next_metric_in_queue").has("uuid"));
    JSONObject a = new JSONObject(TestErnie.get("/composite/" + A));
    assertEquals(EQ_A, a.getString("equation"));
    // The top node of EQ_A's tree is the plus between the two averages.
    assertEquals("plus", a.getJSONObject("ast").getString("operand"));
    assertTrue(a.has("value"));
    assertEquals("success", new JSONObject(validate("2 * (3 + 4)")).getString("status"));
    JSONObject bad = new JSONObject(validate("2 * (3 +"));
    assertEquals("fail", bad.getString("status"));
    assertTrue(bad.getString("error"), bad.getString("error").contains("EquationSyntaxException"));
  }

  static String validate(String eq) throws Exception {
    HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + TestErnie.HTTP + "/composite/validate").openConnection();
    c.setDoOutput(true);
    // setDoOutput turns the request into a POST; the equation is sent form-encoded.
    c.getOutputStream().write(("equation=" + URLEncoder.encode(eq, "UTF-8")).getBytes(StandardCharsets.UTF_8));
    return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  public void selfcheckLines() throws Exception {
    jlog r = reader("self");
    // Selfcheck lines are named selfcheck`selfcheck`<Ernie id>.
    String id = "selfcheck`selfcheck`" + Ernie.getId() + "\t";
    await(r, id + "uptime\tn\t", "\n");
    await(r, id + "composite_cnt\tn\t", "\n");
    // Split on tabs, field 5 is the value; trim drops the line's newline.
    assertTrue(Long.parseLong(await(r, id + "feed_bytes\tn\t", "\n").split("\t")[5].trim()) > 0);
  }

  /* A sample of metric x of check u at the given time in seconds, as an M line brings it. */
  static void push(String u, double time, double v) throws Exception {
    // Builds an M line with the time in seconds, to three decimals, and hands it to
    // Equation.updateInterest without RabbitMQ. Locale.ROOT keeps the decimal point a dot.
    Equation.updateInterest(UUID.fromString(u), "x", new NoitMetricNumeric(
        String.format(Locale.ROOT, "M\tn\t%.3f\tt`m`c`%s\tx\tn\t%s", time, u, v).split("\t")));
  }

  static double eval(String eq) throws Exception {
    return new Equation(eq).evaluate();
  }

  @Test
  public void windowsAndEvaluationBranches() throws Exception {
    String u = "44444444-4444-4444-8444-444444444444", w = "(" + u + ",'x',60000)";
    String[] kinds = { "average", "count", "derivative", "counter", "stddev" };
    Equation[] eqs = new Equation[kinds.length];
    // register ties each equation to u/x, so every push reaches it.
    for(int i = 0; i < kinds.length; i++) (eqs[i] = new Equation("metric:" + kinds[i] + w)).register();
    Equation q = new Equation("stats:q(0.25, metric:value" + w + ")");
    q.register();
    push(u, 1000, 10);
    push(u, 1002, 40);
    push(u, 1004, 20);
    push(u, 1003, 99); // older than the newest: dropped
    // The samples kept are 10 at 1000 s, 40 at 1002 s and 20 at 1004 s, so the mean is 70/3.
    assertEquals(70.0 / 3, eqs[0].evaluate(), 1e-9);
    assertEquals(3.0, eqs[1].evaluate(), 0);
    assertEquals(2.5, eqs[2].evaluate(), 1e-9);   // rates 15 and -10 per second
    assertEquals(15.0, eqs[3].evaluate(), 1e-9);  // a counter keeps only rises
    // The squared deviations from 70/3 sum to 1400/3; dividing by n-1 = 2 gives 700/3.
    assertEquals(Math.sqrt(700.0 / 3), eqs[4].evaluate(), 1e-9);
    // Sorted 10, 20, 40: quantile 0.25 falls at position 0.5 between 10 and 20, giving 15.
    assertEquals(15.0, q.evaluate(), 1e-9);       // between 10 and 20
    push(u, 1070, 7); // the earlier samples fall out of the 60 s window
    // The window ends at 1070 s and spans 60 s, so only the sample at 1070 s is left.
    assertEquals(1.0, eqs[1].evaluate(), 0);
    assertEquals(7.0, eqs[0].evaluate(), 0);

    assertEquals(5.0, eval("metric:average(" + u + ",'none',1000) + 5"), 0); // no data counts as 0
    // mean(10, 30) is 20. The test needs sum(1, 0/0) to be 1, so the NaN is not counted.
    assertEquals(20.0, eval("stats:mean(10, 30) * stats:sum(1, 0 / 0)"), 0);
    // min(4, 2) - 2 is 0, so the test needs q(1.5, 1, 0) to be 1.
    assertEquals(1.0, eval("stats:q(1.5, 1, 0) + stats:min(4, 2) - 2"), 0);
    CompositeMetric m = new CompositeMetric("t", "m", "n", UUID.fromString(u), "x", "1 / 0", new Equation("1 / 0"), 1000);
    // 1/0 has no value, so the line ends in [[null]]; Mline(12345) writes milliseconds as seconds,
    // 12.345.
    assertEquals("M\t12.345\tt`m`n`" + u + "\tx\tn\t[[null]]\n", m.Mline(12345));
  }

  /* A redefined composite leaves the sources of its old equation and takes its place in the shared ones. */
  @Test
  public void redefinedCompositeReplacesItsSources() throws Exception {
    UUID id = UUID.randomUUID(), src = UUID.fromString("66666666-6666-4666-8666-666666666666");
    String x = "metric:average(" + src + ",'x',1000)", z = "metric:average(" + src + ",'z',1000)";
    CompositeMetric.addEquation("t", "m", "n", id, "y", x, 1000);
    // The second definition adds z as a source. The third drops x, which must leave the list under
    // x empty.
    CompositeMetric.addEquation("t", "m", "n", id, "y", x + " + " + z, 1000);
    CompositeMetric.addEquation("t", "m", "n", id, "y", z, 1000);
    assertTrue(CompositeMetric.backmap.get(src).get("x").isEmpty());
    // backmap is indexed by source check and metric name, and the composite must be the first
    // entry under z.
    assertSame(CompositeMetric.lookupCompositeMetric(id), CompositeMetric.backmap.get(src).get("z").first());
  }
}
