/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: a bundle of a check's metrics, from a B2 line
 *   B2 <noit> <time> <target>`<module>`<name>`<uuid> <rest>
 * Ernie reads only the check and the time; the rest stays in the line as it came.
 */
package com.omniti.reconnoiter.event;

public class NoitBundlev2 extends NoitEvent {
  private long time;
  private String check_name;
  private String uuid;

  public NoitBundlev2() {
    super();
  }

  public NoitBundlev2(String[] parts) throws Exception {
    super(parts);
    time = parseTime(parts[2]);
    String[] id = splitCheckId(parts[3]);
    check_name = id[2];
    uuid = id[3];
  }

  public String getPrefix() { return "B2"; }
  public int numparts() { return 5; }

  public String getCheck_name() { return check_name; }
  public String getUuid() { return uuid; }
  /** Milliseconds since the epoch. */
  public long getTime() { return time; }
}
