/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: what MQListener, the messages and Ernie's own classes call on an event handler
 * (ErnieEventHandler implements it).
 */
package com.omniti.reconnoiter;

public interface IEventHandler {
  /** Parses a payload of message lines and processes each message. */
  public void processMessage(String payload) throws Exception;

  public void processMessage(StratconMessage m) throws Exception;

  /** Delivers a message to whatever consumes events; StratconMessage.handle calls it. */
  public void sendEvent(StratconMessage m);

  /** Adds an observer that may stop a message from being processed. */
  public void addObserver(MessageHandler mh);

  public long getNumEventsHandled();

  public long getMicrosecondsHandlingEvents();
}
