package net.fenletra;

import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;

/**
 * Logging helpers.
 */
public class LogUtils {
  /**
   * Sends every log4j event also to a log host (host or host:port, port 4560 by default) as
   * serialized events over TCP, which a log4j socket server or logstash's log4j input reads. The
   * events carry app as their "application" property; the appender is named app-type.
   */
  public static void setLogHost(String app, String type, String host) {
    int port = SocketAppender.DEFAULT_PORT;
    int colon = host.lastIndexOf(':');
    if(colon > 0 && host.indexOf(':') == colon) {
      port = Integer.parseInt(host.substring(colon + 1));
      host = host.substring(0, colon);
    }
    SocketAppender a = new SocketAppender();
    a.setName(app + "-" + type);
    a.setRemoteHost(host);
    a.setPort(port);
    a.setApplication(app);
    a.activateOptions();
    Logger.getRootLogger().addAppender(a);
  }
}
