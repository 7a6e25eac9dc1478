package net.fenletra;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A resmon document: the results added to it, written out together as XML.
 */
public class Resmon {
  private static Logger logger = Logger.getLogger(Resmon.class.getName());
  private CopyOnWriteArrayList<ResmonResult> results = new CopyOnWriteArrayList<ResmonResult>();

  public Resmon() {
  }

  /**
   * Adds and returns a new, empty result for this module and service.
   */
  public ResmonResult addResult(String module, String service) {
    ResmonResult r = new ResmonResult(module, service);
    results.add(r);
    return r;
  }

  /**
   * Writes every result as one XML document. A failed write is logged.
   */
  public void write(HttpServletResponse response) {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<ResmonResults>\n");
    for(ResmonResult r : results) r.appendXML(sb);
    sb.append("</ResmonResults>\n");
    try {
      response.setContentType("text/xml; charset=UTF-8");
      response.setStatus(HttpServletResponse.SC_OK);
      response.getOutputStream().write(sb.toString().getBytes("UTF-8"));
    } catch(IOException e) {
      logger.error("could not write resmon output", e);
    }
  }

  static String escape(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch(c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        default:
          // Control characters other than tab and newlines are not allowed in XML.
          if(c < 0x20 && c != '\t' && c != '\n' && c != '\r') sb.append(' ');
          else sb.append(c);
      }
    }
    return sb.toString();
  }
}
