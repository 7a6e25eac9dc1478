/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: the base of the monitoring messages (metrics, statuses, bundles) and of Ernie's own
 * ErnieEvent, with the parsing of the fields the monitoring lines share.
 */
package com.omniti.reconnoiter.event;

import com.omniti.reconnoiter.StratconMessage;

import java.math.BigDecimal;

public abstract class NoitEvent extends StratconMessage {
  public NoitEvent() {
    super();
  }

  public NoitEvent(String[] parts) {
    super(parts);
  }

  /** A time field of seconds with a fraction ("1300000000.123") in milliseconds. */
  protected static long parseTime(String s) {
    return new BigDecimal(s).movePointRight(3).longValue();
  }

  /**
   * A check id field "target`module`name`uuid" as {target, module, name, uuid}. The target is
   * before the first backtick, the module before the second, the uuid after the last; the name is
   * what lies between. Throws on a field with fewer than three backticks.
   */
  protected static String[] splitCheckId(String id) throws Exception {
    int first = id.indexOf('`');
    int second = first < 0 ? -1 : id.indexOf('`', first + 1);
    int last = id.lastIndexOf('`');
    if (second < 0 || last <= second)
      throw new Exception("check id is not target`module`name`uuid: " + id);
    return new String[] {
      id.substring(0, first), id.substring(first + 1, second),
      id.substring(second + 1, last), id.substring(last + 1)
    };
  }
}
