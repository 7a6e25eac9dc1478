/*
 * Wraps a jlog journal kept at one static path. It sets the path up, manages subscribers, opens
 * readers and a per-thread writer, and writes tab-separated self-check metric lines. setJlogPath
 * must run first, because every other method builds its jlog contexts from jlogPath.
 */
package net.fenletra.ernie;

import com.omniti.labs.jlog;

import java.util.Date;

public class ErnieJournal {
  static String jlogPath = null;
  static final ThreadLocal<jlog> theOneWriter = new ThreadLocal<jlog>();
  /**
   * Only the first call takes effect. An IO error from init is ignored, and then every subscriber
   * whose name starts with "~" is removed, ignoring errors.
   */
  static void setJlogPath(String path) {
    if (jlogPath != null) return;
    jlogPath = path;
    try {
      jlog ctx = new jlog(jlogPath);
      ctx.init();
    } catch(jlog.jlogIOException io) { }
    jlog ctx = new jlog(jlogPath);
    String subs[] = ctx.list_subscribers();
    for(String s: subs) {
      if(s.startsWith("~")) {
        try {
          ctx.remove_subscriber(s);
        } catch(jlog.jlogInvalidSubscriberException iio) {
        } catch(jlog.jlogIOException ioe) { }
      }
    }
  }
  public static String[] listSubscribers() {
    String subs[] = null;
    jlog ctx = new jlog(jlogPath);
    subs = ctx.list_subscribers();
    return subs;
  }
  public static boolean remove(String reader) {
    jlog ctx = new jlog(jlogPath);
    try {
      ctx.remove_subscriber(reader);
      return true;
    } catch(jlog.jlogInvalidSubscriberException iio) {
    } catch(jlog.jlogIOException ioe) { }
    return false;
  }
  private static String Mline(String name, long val) { 
    return Mline((new Date()).getTime(), name, val);
  }
  /**
   * Builds "M", a seconds.millis timestamp, the self-check id, the name, "n" and the value,
   * separated by tabs and ending in a newline; e.g. now = 1234567 gives "1234.567".
   */
  private static String Mline(long now, String name, long val) { 
    String out;
    String time = String.format("%d.%03d", now/1000, now%1000);
    String value = "" + val;
    out = "M\t" + time + "\t" + getSelfcheckId() + "\t" + name + "\tn\t" + value + "\n";
    return out;
  }
  private static String getSelfcheckId() {
    // The IP address, "selfcheck" twice and the Ernie id, joined by backticks.
    return Ernie.getIpaddress() + "`selfcheck`selfcheck`" + Ernie.getId();
  }
  /**
   * Uptime is written in seconds, followed by the composite count and the journal's raw size as
   * feed_bytes.
   */
  public static void selfReport() {
    /* Any failure here is fatal: we always exit if we can't self-report */
    try {
      jlog out = getWriter();

      out.write(Mline("uptime", Ernie.getUptime()/1000));
      out.write(Mline("composite_cnt", CompositeMetric.compositeMetricCount()));

      out.write(Mline("feed_bytes", out.raw_size()));
      return;
    } catch(jlog.jlogNotWriterException nw) { Ernie.logException(nw);
    } catch(jlog.jlogAlreadyOpenedException ao) { Ernie.logException(ao);
    } catch(jlog.jlogIOException ie) { Ernie.logException(ie); }
    System.exit(-1);
  }
  /**
   * Each thread opens its writer lazily and then reuses it on later calls.
   */
  public static jlog getWriter() throws jlog.jlogAlreadyOpenedException, jlog.jlogIOException {
    jlog jlogInstance = theOneWriter.get();

    if (jlogInstance == null) {
      jlogInstance = new jlog(jlogPath);
      jlogInstance.open_writer();
      theOneWriter.set(jlogInstance);
    }
    return jlogInstance;
  }
  /**
   * An unknown subscriber is added at JLOG_END, so it reads only entries written after this point.
   * A subscriber-exists error is ignored, a fresh context is tried, and null is returned if the
   * subscriber is still invalid.
   */
  public static jlog getReader(String reader) throws jlog.jlogAlreadyOpenedException, jlog.jlogIOException {
    jlog ctx = new jlog(jlogPath);
    try {
      ctx.open_reader(reader);
    } catch(jlog.jlogInvalidSubscriberException io) {
      try { ctx.add_subscriber(reader, jlog.jlog_position.JLOG_END); }
      catch(jlog.jlogSubscriberExistsException see) { }
      ctx = new jlog(jlogPath);
      try {
        ctx.open_reader(reader);
      } catch(jlog.jlogInvalidSubscriberException boom) { return null; }
    }
    return ctx;
  }
}
