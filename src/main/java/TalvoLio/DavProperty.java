package TalvoLio;

public class DavProperty implements Cloneable {

  /*fields*/

  /** Namespace of the property being referenced. */
  public String namespace;

  /** Name of the property. */
  public String name;

  /** Depth of the property. */
  public int depth;

  /** The property value. */
  public String value;

  /** The language value of the property. */
  public String language;

  /** The xml type of the property. */
  public String xmlType;

  /*constructors*/

  public DavProperty() {
    // Constructors without a namespace use "DAV:". Depth defaults to 0, and value, language and
    // xmlType default to "".
    this("DAV:", "", 0, "", "", "");
  }

  public DavProperty(String name) {
    this("DAV:", name, 0, "", "", "");
  }

  public DavProperty(String namespace, String name) {
    this(namespace, name, 0, "", "", "");
  }

  public DavProperty(String namespace, String name, int depth, String value, String language, String xmlType) {
    this.namespace = namespace;
    this.name = name;
    this.depth = depth;
    this.value = value;
    this.language = language;
    this.xmlType = xmlType;
  }

  /*implementing interfaces*/

  /** Creates a copy of the current object. */
  public Object clone() throws CloneNotSupportedException {
    // Field copy; every field is a String or an int, so the copy is independent.
    return super.clone();
  }

  //end DavProperty class
}
