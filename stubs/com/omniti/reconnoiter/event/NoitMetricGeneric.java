/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: what a numeric and a text metric share, read from the first fields of an M line:
 *   M <noit> <time: seconds.mmm> <target>`<module>`<check name>`<check uuid> <metric> <type> <value>
 */
package com.omniti.reconnoiter.event;

public abstract class NoitMetricGeneric extends NoitEvent {
  private String noit;
  private long time;
  private String check_target;
  private String check_module;
  private String check_name;
  private String uuid;
  private String name;

  public NoitMetricGeneric() {
    super();
  }

  /** Reads fields 1 to 4; throws when the time or the check id is malformed. */
  public NoitMetricGeneric(String[] parts) throws Exception {
    super(parts);
    noit = parts[1];
    time = parseTime(parts[2]);
    String[] id = splitCheckId(parts[3]);
    check_target = id[0];
    check_module = id[1];
    check_name = id[2];
    uuid = id[3];
    name = parts[4];
  }

  /** The broker that reported the metric. */
  public String getNoit() { return noit; }
  /** Milliseconds since the epoch. */
  public long getTime() { return time; }
  public String getCheck_target() { return check_target; }
  public String getCheck_module() { return check_module; }
  public String getCheck_name() { return check_name; }
  /** The check's uuid. */
  public String getUuid() { return uuid; }
  /** The metric's name. */
  public String getName() { return name; }
}
