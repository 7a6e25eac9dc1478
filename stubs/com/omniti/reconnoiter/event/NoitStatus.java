/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: a check's status, from an S line
 *   S <noit> <time> <target>`<module>`<name>`<uuid> <state> <availability> <duration> <status>
 * Ernie reads only the check and the time; the other fields stay in the line.
 */
package com.omniti.reconnoiter.event;

public class NoitStatus extends NoitEvent {
  private long time;
  private String check_name;
  private String uuid;

  public NoitStatus() {
    super();
  }

  public NoitStatus(String[] parts) throws Exception {
    super(parts);
    time = parseTime(parts[2]);
    String[] id = splitCheckId(parts[3]);
    check_name = id[2];
    uuid = id[3];
  }

  public String getPrefix() { return "S"; }
  public int numparts() { return 8; }

  public String getCheck_name() { return check_name; }
  public String getUuid() { return uuid; }
  /** Milliseconds since the epoch. */
  public long getTime() { return time; }
}
