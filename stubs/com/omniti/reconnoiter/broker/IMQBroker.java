/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: a connection to a message broker (ErnieEventHandler.getBroker names the type; IMQMQ
 * builds on it).
 */
package com.omniti.reconnoiter.broker;

public interface IMQBroker {
  /** Opens the connection and sets up what this broker needs on it; throws when that fails. */
  public void connect() throws Exception;

  /** Drops the connection, if any. Never throws. */
  public void disconnect();
}
