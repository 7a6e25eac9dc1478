/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: the base of every message. A message is one tab-separated line whose field 0 is the
 * prefix of its type; registerType maps a prefix to a class, and makeMessages builds the messages
 * of a payload of one or more lines.
 */
package com.omniti.reconnoiter;

import com.omniti.reconnoiter.event.NoitBundlev2;
import com.omniti.reconnoiter.event.NoitMetric;
import com.omniti.reconnoiter.event.NoitStatus;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public abstract class StratconMessage {
  private static Logger logger = Logger.getLogger(StratconMessage.class.getName());

  /* A registered type: how many fields its lines split into and how to build it. */
  private static class MessageType {
    final int numparts;
    final Constructor<? extends StratconMessage> maker;
    MessageType(int numparts, Constructor<? extends StratconMessage> maker) {
      this.numparts = numparts;
      this.maker = maker;
    }
  }
  private static final ConcurrentHashMap<String, MessageType> types =
    new ConcurrentHashMap<String, MessageType>();

  static {
    try {
      registerType(NoitMetric.class);
      registerType(NoitStatus.class);
      registerType(NoitBundlev2.class);
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /* The fields the message was built from; joined by tabs they give back its line. */
  private String[] parts;

  public StratconMessage() {
    parts = new String[0];
  }

  public StratconMessage(String[] parts) {
    this.parts = parts;
  }

  public abstract String getPrefix();

  /**
   * The most fields a line of this type splits into; the last field keeps the rest of the line,
   * tabs included.
   */
  public int numparts() { return 1; }

  /** Hands this message to the event handler; types that carry another message override it. */
  public void handle(IEventHandler eh) {
    eh.sendEvent(this);
  }

  /** The bytes of the message's line (UTF-8), equal for equal lines. */
  public byte[] signature() {
    return String.join("\t", parts).getBytes(StandardCharsets.UTF_8);
  }

  public String toString() {
    return parts.length == 0 ? getPrefix() : String.join("\t", parts);
  }

  /**
   * Lines whose field 0 is clazz's getPrefix() are built by clazz's (String[]) constructor from at
   * most numparts() fields. clazz needs a public no-argument constructor to read both from. A
   * later registration of the same prefix replaces the earlier one.
   */
  public static void registerType(Class<? extends StratconMessage> clazz) throws Exception {
    StratconMessage sample = clazz.getConstructor().newInstance();
    Constructor<? extends StratconMessage> maker = clazz.getConstructor(String[].class);
    types.put(sample.getPrefix(), new MessageType(sample.numparts(), maker));
    logger.debug("registered message type " + sample.getPrefix() + " -> " + clazz.getName());
  }

  /**
   * One entry per non-empty line of payload, in order. A line of an unknown prefix, or one that
   * its type's constructor rejects, gives a null entry. Returns null when no line gave a message.
   */
  public static StratconMessage[] makeMessages(String payload) {
    if (payload == null) return null;
    String[] lines = payload.split("\n");
    StratconMessage[] out = new StratconMessage[lines.length];
    int n = 0;
    boolean any = false;
    for (String line : lines) {
      if (line.isEmpty()) continue;
      StratconMessage m = makeMessage(line);
      if (m != null) any = true;
      out[n++] = m;
    }
    if (!any) return null;
    if (n == out.length) return out;
    StratconMessage[] trimmed = new StratconMessage[n];
    System.arraycopy(out, 0, trimmed, 0, n);
    return trimmed;
  }

  private static StratconMessage makeMessage(String line) {
    int tab = line.indexOf('\t');
    String prefix = tab < 0 ? line : line.substring(0, tab);
    MessageType type = types.get(prefix);
    if (type == null) {
      logger.debug("no message type for prefix '" + prefix + "'");
      return null;
    }
    try {
      return type.maker.newInstance((Object)line.split("\t", type.numparts));
    } catch (InvocationTargetException e) {
      logger.warn("bad " + prefix + " line: " + e.getCause() + ": " + line);
    } catch (Exception e) {
      logger.warn("cannot build " + prefix + " message: " + e + ": " + line);
    }
    return null;
  }
}
