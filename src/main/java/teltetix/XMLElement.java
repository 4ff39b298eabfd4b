/*
 * Wraps an XmlElement, exposing its name, namespace and prefix fields directly and its text
 * through getText; the constructor taking an XmlElement keeps that reference rather than copying
 * it, while clone copies it and yields null if copying throws.
 */
package teltetix;

import TalvoLio.XmlElement;

public class XMLElement implements Cloneable {

  public XmlElement element = null;
  public XMLElement() {
    element = new XmlElement();
  }

  public XMLElement(XmlElement w) {
    element = w;
  }

  public String getName() {
    return element.name;
  }

  public String getNamespace() {
    return element.namespace;
  }

  public String getPrefix() {
    return element.prefix;
  }

  public String getXText() {
    return element.getText();
  }

  public Object clone() {
    try {
      return new XMLElement((XmlElement) element.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
