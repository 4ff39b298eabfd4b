/*
 * Wraps an XmlNamespace and exposes its prefix and uri fields for reading and writing; the
 * constructor taking an XmlNamespace shares the given object, while clone copies it and yields
 * null if copying throws.
 */
package teltetix;

import TalvoLio.XmlException;
import TalvoLio.XmlNamespace;

public class XMLNamespace implements Cloneable {

  public XmlNamespace namespace = null;

  public XMLNamespace() {
    namespace = new XmlNamespace();
  }

  /**
   * XmlNamespace takes the URI first and the prefix second, so the arguments are swapped here;
   * reordering them would store the prefix as the URI.
   */
  public XMLNamespace(String prefix, String uri) {
    namespace = new XmlNamespace(uri, prefix);
  }

  public XMLNamespace(XmlNamespace n) {
    namespace = n;
  }

  public String getPrefix() {
     return namespace.prefix;
  }

  /**
   * Any XmlException from the assignment is passed to callers as an TelteTixException.
   */
  public void setPrefix(String val) throws TelteTixException {
    try {
       namespace.prefix = val;
      } catch (XmlException e) {
        throw new TelteTixException(e);
    }
  }

  public String getURI() {
     return namespace.uri;
  }

  /**
   * Any XmlException here is likewise rethrown as an TelteTixException.
   */
  public void setURI(String val) throws TelteTixException {
    try {
       namespace.uri = val;
      } catch (XmlException e) {
        throw new TelteTixException(e);
    }
  }

  public Object clone() {
    try {
      return new XMLNamespace((XmlNamespace) namespace.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
