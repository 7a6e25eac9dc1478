/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: an observer that an event handler asks about each message (MQObserver implements it).
 */
package com.omniti.reconnoiter;

public interface MessageHandler {
  /**
   * Returns true when m should not be processed further. source names where m came from, or is
   * null.
   */
  public boolean observe(StratconMessage m, String source);
}
