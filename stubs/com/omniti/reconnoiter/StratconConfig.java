/*
 * Stand-in for the monitoring system's stratcon/IEP message and MQ library, written from Ernie's
 * callers: the XML config file that Ernie gets as its one argument. getIepParameter("a/b", "c") is
 * the text of element iep/a/b/c under the root element, getBrokerParameter("x") that of
 * iep/broker/x. Absent settings are null; text is trimmed.
 */
package com.omniti.reconnoiter;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StratconConfig {
  private Element iep;

  /**
   * Reads and parses the file at once; an unreadable or malformed file throws
   * IllegalArgumentException. A file without an iep element gives null for every setting.
   */
  public StratconConfig(String filename) {
    Document doc;
    try {
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename));
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot read config " + filename + ": " + e.getMessage(), e);
    }
    iep = child(doc.getDocumentElement(), "iep");
  }

  public String getIepParameter(String path, String name) {
    Element e = iep;
    for (String step : path.split("/")) {
      if (step.isEmpty()) continue;
      e = child(e, step);
    }
    e = child(e, name);
    return e == null ? null : e.getTextContent().trim();
  }

  public String getBrokerParameter(String name) {
    return getIepParameter("broker", name);
  }

  public String getBrokerParameter(String name, String def) {
    String v = getBrokerParameter(name);
    return v == null ? def : v;
  }

  /* The first child element of parent with that name, or null (also for a null parent). */
  private static Element child(Element parent, String name) {
    if (parent == null) return null;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName()))
        return (Element)n;
    }
    return null;
  }
}
