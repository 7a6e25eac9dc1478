package net.fenletra;

import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One module/service section of a resmon document: named metrics, each with a type letter (s for
 * text, i for int, L for long) and a value. Safe to set from many threads.
 */
public class ResmonResult {
  /**
   * One named metric of a result. Holding on to it lets a caller update the value without the
   * name lookup.
   */
  public class ResmonMetricData {
    private final String name;
    private volatile String type;
    private volatile String value;

    ResmonMetricData(String name) {
      this.name = name;
    }

    public ResmonMetricData set(long v) {
      return update("L", Long.toString(v));
    }

    ResmonMetricData update(String type, String value) {
      synchronized(this) {
        this.type = type;
        this.value = value;
      }
      last_update = System.currentTimeMillis();
      return this;
    }

    synchronized void appendXML(StringBuilder sb) {
      sb.append("    <metric name=\"").append(Resmon.escape(name))
        .append("\" type=\"").append(type).append("\">");
      if(value != null) sb.append(Resmon.escape(value));
      sb.append("</metric>\n");
    }
  }

  private final String module;
  private final String service;
  private final long created = System.currentTimeMillis();
  private volatile long last_update = created;
  private final ConcurrentSkipListMap<String, ResmonMetricData> metrics =
    new ConcurrentSkipListMap<String, ResmonMetricData>();

  ResmonResult(String module, String service) {
    this.module = module;
    this.service = service;
  }

  private ResmonMetricData metric(String name) {
    ResmonMetricData d = metrics.get(name);
    if(d == null) {
      ResmonMetricData fresh = new ResmonMetricData(name);
      d = metrics.putIfAbsent(name, fresh);
      if(d == null) d = fresh;
    }
    return d;
  }

  public ResmonMetricData set(String name, String value) {
    return metric(name).update("s", value);
  }

  public ResmonMetricData set(String name, int value) {
    return metric(name).update("i", Integer.toString(value));
  }

  public ResmonMetricData set(String name, long value) {
    return metric(name).update("L", Long.toString(value));
  }

  void appendXML(StringBuilder sb) {
    sb.append("  <ResmonResult module=\"").append(Resmon.escape(module))
      .append("\" service=\"").append(Resmon.escape(service)).append("\">\n");
    sb.append("    <last_runtime_seconds>0</last_runtime_seconds>\n");
    sb.append("    <last_update>").append(last_update / 1000).append("</last_update>\n");
    sb.append("    <state>OK</state>\n");
    for(ResmonMetricData d : metrics.values()) d.appendXML(sb);
    sb.append("  </ResmonResult>\n");
  }
}
