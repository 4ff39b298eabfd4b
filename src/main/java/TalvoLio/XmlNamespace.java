package TalvoLio;

/**
 * A namespace declaration: the prefix and the URI it is bound to.
 */
public class XmlNamespace implements Cloneable {

  public String uri = "";

  public String prefix = "";

  public XmlNamespace() {
  }

  public XmlNamespace(String uri, String prefix) {
    // Stored as given, so null is kept, unlike the defaults of "".
    this.uri = uri;
    this.prefix = prefix;
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
