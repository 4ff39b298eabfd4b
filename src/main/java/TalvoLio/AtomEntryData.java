package TalvoLio;

/**
 * An Atom entry, held by teltetix.AtomEntry: the feed fields plus content, published, source,
 * summary and the entry's XML text.
 */
public class AtomEntryData extends AtomFeed {

  private static final String[] TYPES = {"text", "html", "xhtml"};

  public AtomEntryData() {
    // Renames the root so that getXml writes an entry element.
    root.name = "entry";
  }

  /** Text of a direct child, or of its attribute for "name@attr"; "" when absent. */
  private String value(String path) {
    int at = path.indexOf('@');
    // Only the part before '@' names the child element.
    XmlElement e = root.findChild(at > 0 ? path.substring(0, at) : path);
    if (e == null) return "";
    if (at < 0) return e.getText();
    for (int i = 0; i < e.attributes.size(); i++) {
      XmlAttribute a = (XmlAttribute) e.attributes.elementAt(i);
      if (a.name.equals(path.substring(at + 1))) return a.value;
    }
    return "";
  }

  public String getContent() { return value("content"); }
  public void setContent(String v) { setText("content", v); }
  public String getPublished() { return value("published"); }
  public void setPublished(String v) { setText("published", v); }
  public String getSource() { return value("source"); }
  public void setSource(String v) { setText("source", v); }
  public String getSummary() { return value("summary"); }
  public void setSummary(String v) { setText("summary", v); }

  /** 0 text, 1 html, 2 xhtml, as the other type fields. */
  public int getSummaryType() {
    String t = value("summary@type");
    for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(t)) return i;
    // A missing or unknown type reads as 0, text.
    return 0;
  }

  public void setSummaryType(int type) {
    // The type is set only when a summary exists. An out-of-range type writes an empty value.
    if (root.findChild("summary") != null) setText("summary@type", type >= 0 && type < TYPES.length ? TYPES[type] : "");
  }

  /** The entry as XML text. */
  public String getXml() {
    StringBuffer sb = new StringBuffer();
    write(root, sb);
    return sb.toString();
  }

  /** Replaces the entry with the parsed XML text. */
  public void setXml(String xml) throws XmlException {
    EntryBuilder parser = new EntryBuilder(null, null);
    parser.setBuildDom(true);
    parser.feed(xml);
    parser.finish();
    // A parse that yields no root keeps the current entry.
    if (parser.rootNode != null) root = parser.rootNode;
  }

  private static void write(XmlElement e, StringBuffer sb) {
    sb.append('<').append(e.name);
    for (int i = 0; i < e.attributes.size(); i++) {
      XmlAttribute a = (XmlAttribute) e.attributes.elementAt(i);
      sb.append(' ').append(a.name).append("=\"").append(escape(a.value)).append('"');
    }
    // An element's own text is written before all of its children.
    sb.append('>').append(escape(e.getText()));
    for (int i = 0; i < e.getChildCount(); i++) write(e.getChild(i), sb);
    sb.append("</").append(e.name).append('>');
  }

  private static String escape(String s) {
    // The ampersand is replaced first, so the &lt; and &quot; added after it are not escaped
    // again.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
