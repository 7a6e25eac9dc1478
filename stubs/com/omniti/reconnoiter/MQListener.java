/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: runs on its own thread, consuming one broker's message bodies and handing each to the
 * event handler. It reconnects after a connection loss, so it never ends unless interrupted.
 */
package com.omniti.reconnoiter;

import com.omniti.reconnoiter.broker.IMQMQ;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class MQListener implements Runnable {
  private static Logger logger = Logger.getLogger(MQListener.class.getName());
  /* Wait before reconnecting after a failed connect or a lost connection. */
  private static final long RECONNECT_PAUSE_MS = 1000;

  private IEventHandler eh;
  private IMQMQ mq;

  public MQListener(IEventHandler eh, IMQMQ mq) {
    this.eh = eh;
    this.mq = mq;
  }

  /** Registers mh with the event handler, which consults it for every message. */
  public void addObserver(MessageHandler mh) {
    eh.addObserver(mh);
  }

  /** Called once, after the first successful connect. */
  public void booted() {
    logger.info("MQListener consuming from " + mq);
  }

  public void run() {
    boolean booted = false;
    boolean failing = false;
    while (!Thread.currentThread().isInterrupted()) {
      try {
        mq.connect();
        if (failing) logger.info("reconnected to " + mq);
        failing = false;
        if (!booted) {
          booted = true;
          booted();
        }
        while (true) {
          byte[] body = mq.getMessage();
          String payload = new String(body, StandardCharsets.UTF_8);
          try {
            eh.processMessage(payload);
          } catch (Exception e) {
            logger.error("error processing message from " + mq + ": " + payload, e);
          }
        }
      } catch (InterruptedException e) {
        break;
      } catch (Exception e) {
        // Only the first failure of a run of failures is logged with its trace.
        if (!failing) logger.error("connection to " + mq + " failed or was lost", e);
        else logger.debug("connection to " + mq + " failed again: " + e);
        failing = true;
      }
      mq.disconnect();
      try {
        Thread.sleep(RECONNECT_PAUSE_MS);
      } catch (InterruptedException e) {
        break;
      }
    }
    mq.disconnect();
    logger.info("MQListener for " + mq + " stopped");
  }
}
