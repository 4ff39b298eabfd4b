/*
 * Wraps an XmlAttribute and exposes its name, namespace URI, prefix and value by reading its
 * public fields directly.
 */
package teltetix;

import TalvoLio.XmlAttribute;

public class XMLAttribute implements Cloneable {

  public XmlAttribute attribute = null;
  public XMLAttribute() {
    attribute = new XmlAttribute();
  }

  /**
   * Keeps the given reference, so changes to w are seen through this wrapper.
   */
  public XMLAttribute(XmlAttribute w) {
    attribute = w;
  }

  public String getName() {
     return attribute.name;
  }

  public String getNamespace() {
     return attribute.uri;
  }

  public String getPrefix() {
     return attribute.prefix;
  }

  public String getValue() {
     return attribute.value;
  }

  /**
   * Copies by cloning the inner XmlAttribute; any exception yields null instead of propagating.
   */
  public Object clone() {
    try {
      return new XMLAttribute((XmlAttribute) attribute.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
