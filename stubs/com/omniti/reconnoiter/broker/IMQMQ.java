/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: one broker that MQListener consumes message bodies from (MQFactory makes them).
 */
package com.omniti.reconnoiter.broker;

public interface IMQMQ extends IMQBroker {
  /**
   * Blocks until the next message body arrives on the connection that connect() opened. Throws
   * when that connection is lost (or was never opened); connect() again to go on.
   */
  public byte[] getMessage() throws Exception;
}
