/*
 * Keeps Atom feed metadata as an XmlElement tree under a root named "feed", and reads and writes
 * each field through a path string. In a path, "/" separates element steps and "@" names an
 * attribute on the element reached. The getters go through getText, and the setters go through
 * setText, which creates missing elements, or through removeText when the value is empty, which
 * also prunes elements left empty. The content, rights, subtitle and title type codes live both in
 * private int fields and in "type" attributes; their getters prefer the attribute. write emits the
 * root's children in two passes: non-entry elements first, then entry elements.
 */
package TalvoLio;

import java.util.Vector;

/**
 * Represents an Atom feed's metadata.
 */
public class AtomFeed implements Cloneable {

  // Field identifiers
  public static final String AUTHOR_EMAIL = "author/email";
  public static final String AUTHOR_NAME = "author/name";
  public static final String AUTHOR_URI = "author/uri";
  /**
   * A step with "@" splits into element and attribute; e.g. "category@term" reads the term
   * attribute of the first category child of the root.
   */
  public static final String CATEGORY_LABEL = "category@label";
  public static final String CATEGORY_SCHEME = "category@scheme";
  public static final String CATEGORY_TERM = "category@term";
  public static final String CONTENT_TYPE = "content@type";
  public static final String CONTRIBUTOR_EMAIL = "contributor/email";
  public static final String CONTRIBUTOR_NAME = "contributor/name";
  public static final String CONTRIBUTOR_URI = "contributor/uri";
  public static final String GENERATOR = "generator";
  public static final String ICON = "icon";
  public static final String ID = "id";
  public static final String LINK_HREF = "link@href";
  public static final String LINK_HREFLANG = "link@hreflang";
  public static final String LINK_LENGTH = "link@length";
  public static final String LINK_REL = "link@rel";
  public static final String LINK_TITLE = "link@title";
  public static final String LINK_TYPE = "link@type";
  public static final String LOGO = "logo";
  public static final String RIGHTS = "rights";
  public static final String RIGHTS_TYPE = "rights@type";
  public static final String SUBTITLE = "subtitle";
  public static final String SUBTITLE_TYPE = "subtitle@type";
  public static final String TITLE = "title";
  public static final String TITLE_TYPE = "title@type";
  public static final String UPDATED = "updated";

  // Type code values
  private int contentType = 0;
  /**
   * Each code holds the last value given to its setXxxType, 0 by default, and is returned only
   * when the matching element has no type attribute.
   */
  private int rightsType = 0;
  private int subtitleType = 0;
  private int titleType = 0;

  // Root of this feed's XmlElement tree
  public XmlElement root = null;

  public boolean modified = false;

  /**
   * Creates a new empty feed.
   */
  public AtomFeed() {
    super();
    // writeChildren prints only descendants of root, so the root's own name never appears in
    // write's output.
    root = new XmlElement();
    root.name = "feed";
  }

  /**
   * Returns the requested attribute.
   */
  private XmlAttribute findAttribute(Vector al, String name) {
    // Linear scan with case-sensitive names; the first match wins and null means absent. Every
    // entry must be an XmlAttribute or the cast fails.
    for (int i = 0; i < al.size(); i++) {
      if (((XmlAttribute) al.elementAt(i)).name.equals(name)) {
        return (XmlAttribute) al.elementAt(i);
      }
    }
    return null;
  }

  /**
   * Returns the type code of the given field.
   */
  private int readTypeAttribute(String type) {
    XmlElement e = root;
    // E.g. "title@type" gives element "title" and key "type"; a missing element or attribute
    // yields -1, which the getters treat as "use the stored field".
    String key = type.substring(type.indexOf("@") + 1);
    e = e.findChild(type.substring(0, type.indexOf("@")));
    if (e == null || findAttribute(e.attributes, key) == null) {
      return -1;
    }
    XmlAttribute a = findAttribute(e.attributes, key);
    // typeCode compares case-insensitively and maps any unrecognized name to 0.
    return typeCode(a.value);
  }

  /**
   * Returns the value of the requested field.
   */
  private String getText(String path) {
    XmlElement e = root;
    // Each step takes the first child matching by name, local name or qualified name, ignoring
    // case, so with repeated elements only the first is read; any missing step gives "".
    String[] paths = StringUtil.split(path, "/");
    String attributeName = "";
    for (int i = 0; i < paths.length; i++) {
      String p = paths[i];
      // Only a "@" after the first character counts, and the attribute is read from the element
      // reached at the end of the walk.
      if (p.indexOf("@") > 0) {
        attributeName = p.substring(p.indexOf("@") + 1);
        p = p.substring(0, p.indexOf("@"));
      }

      e = e.findChild(p);
      if (e == null) {
        return "";
      }

    }
    if (attributeName.length() > 0) {
      if (findAttribute(e.attributes, attributeName) == null) {
        return "";
      }
      else {
        return findAttribute(e.attributes, attributeName).value;
      }
    }
    else {
      // Without an attribute the element's concatenated text is returned, "" when it has none.
      return e.getText();
    }
  }

  public String getAuthorEmail() {
    return getText(AUTHOR_EMAIL);
  }

  public String getAuthorName() {
    return getText(AUTHOR_NAME);
  }

  public String getAuthorUri() {
    return getText(AUTHOR_URI);
  }

  public String getCategoryLabel() {
    return getText(CATEGORY_LABEL);
  }

  public String getCategoryScheme() {
    return getText(CATEGORY_SCHEME);
  }

  public String getCategoryTerm() {
    return getText(CATEGORY_TERM);
  }

  public int getContentType() {
    // The attribute wins over the field: if no content element exists, setContentType(2) only sets
    // the field, so 2 comes back from here.
    int ret = readTypeAttribute(CONTENT_TYPE);
    if (ret == -1) {
      return contentType;
    }
    return ret;
  }

  public String getContributorEmail() {
    return getText(CONTRIBUTOR_EMAIL);
  }

  public String getContributorName() {
    return getText(CONTRIBUTOR_NAME);
  }

  public String getContributorUri() {
    return getText(CONTRIBUTOR_URI);
  }

  public String getGenerator() {
    return getText(GENERATOR);
  }

  public String getIcon() {
    return getText(ICON);
  }

  public String getId() {
    return getText(ID);
  }

  public String getLinkHref() {
    return getText(LINK_HREF);
  }

  public String getLinkHreflang() {
    return getText(LINK_HREFLANG);
  }

  public String getLinkLength() {
    return getText(LINK_LENGTH);
  }

  public String getLinkRel() {
    return getText(LINK_REL);
  }

  public String getLinkTitle() {
    return getText(LINK_TITLE);
  }

  public String getLinkType() {
    return getText(LINK_TYPE);
  }

  public String getLogo() {
    return getText(LOGO);
  }

  public String getRights() {
    return getText(RIGHTS);
  }

  public int getRightsType() {
    int ret = readTypeAttribute(RIGHTS_TYPE);
    if (ret == -1) {
      return rightsType;
    }
    return ret;
  }

  public String getSubtitle() {
    return getText(SUBTITLE);
  }

  public int getSubtitleType() {
    int ret = readTypeAttribute(SUBTITLE_TYPE);
    if (ret == -1) {
      return subtitleType;
    }
    return ret;
  }

  public String getTitle() {
    return getText(TITLE);
  }

  public int getTitleType() {
    int ret = readTypeAttribute(TITLE_TYPE);
    if (ret == -1) {
      return titleType;
    }
    return ret;
  }

  public String getUpdated() {
    return getText(UPDATED);
  }

  public void setAuthorEmail(String value) {
    setText(AUTHOR_EMAIL, value);
  }

  public void setAuthorName(String value) {
    setText(AUTHOR_NAME, value);
  }

  public void setAuthorUri(String value) {
    setText(AUTHOR_URI, value);
  }

  public void setCategoryLabel(String value) {
    setText(CATEGORY_LABEL, value);
  }

  public void setCategoryScheme(String value) {
    setText(CATEGORY_SCHEME, value);
  }

  public void setCategoryTerm(String value) {
    setText(CATEGORY_TERM, value);
  }

  public void setContentType(int value) {
    contentType = value;
    // The attribute is written only if a content element already exists; otherwise
    // putTypeAttribute returns early and only the field keeps the value.
    putTypeAttribute(CONTENT_TYPE, value, false);
  }

  public void setContributorEmail(String value) {
    setText(CONTRIBUTOR_EMAIL, value);
  }

  public void setContributorName(String value) {
    setText(CONTRIBUTOR_NAME, value);
  }

  public void setContributorUri(String value) {
    setText(CONTRIBUTOR_URI, value);
  }

  public void setGenerator(String value) {
    setText(GENERATOR, value);
  }

  public void setIcon(String value) {
    setText(ICON, value);
  }

  public void setId(String value) {
    setText(ID, value);
  }

  public void setLinkHref(String value) {
    setText(LINK_HREF, value);
  }

  public void setLinkHreflang(String value) {
    setText(LINK_HREFLANG, value);
  }

  public void setLinkLength(String value) {
    setText(LINK_LENGTH, value);
  }

  public void setLinkRel(String value) {
    setText(LINK_REL, value);
  }

  public void setLinkTitle(String value) {
    setText(LINK_TITLE, value);
  }

  public void setLinkType(String value) {
    setText(LINK_TYPE, value);
  }

  public void setLogo(String value) {
    setText(LOGO, value);
  }

  public void setRights(String value) {
    setText(RIGHTS, value);
    // setText runs first so that a newly created rights element can take the type attribute. E.g.
    // setRightsType(1) with no rights element stores only the field; setRights("x") then creates
    // the element and writes type="html". For an empty value, removeText keeps an element that
    // still has its type attribute, so delete removes it here.
    putTypeAttribute(RIGHTS_TYPE, getRightsType(), (value.length() == 0));
  }

  public void setRightsType(int value) {
    rightsType = value;
    putTypeAttribute(RIGHTS_TYPE, value, false);
  }

  public void setSubtitle(String value) {
    setText(SUBTITLE, value);
    putTypeAttribute(SUBTITLE_TYPE, getSubtitleType(), (value.length() == 0));
  }

  public void setSubtitleType(int value) {
    subtitleType = value;
    putTypeAttribute(SUBTITLE_TYPE, value, false);
  }

  public void setTitle(String value) {
    setText(TITLE, value);
    putTypeAttribute(TITLE_TYPE, getTitleType(), (value.length() == 0));
  }

  public void setTitleType(int value) {
    titleType = value;
    putTypeAttribute(TITLE_TYPE, value, false);
  }

  public void setUpdated(String value) {
    setText(UPDATED, value);
  }

  /**
   * Sets type attribute for the given field.
   */
  private void putTypeAttribute(String type, int value, boolean delete) {
    XmlElement e = root;
    String key = type.substring(type.indexOf("@") + 1);
    String p = type.substring(0, type.indexOf("@"));

    // removePath resolves p through select, which takes the first child matching findChild. After
    // removal, the check below finds nothing and the method returns.
    if (delete && root.findChild(p) != null) {
      root.removePath(p);
    }

    if (e.findChild(p) == null) {
      // nothing to update if the element does not exist
      return;
    }

    e = e.findChild(p);

    XmlAttribute a = null;
    if ((a = findAttribute(e.attributes, key)) == null) {
      // typeName turns codes outside 0–2 into "", which typeCode later reads back as 0.
      a = new XmlAttribute(key, "", "", typeName(value));
      e.attributes.add(a);
    }
    else {
      a.value = typeName(value);
    }
  }

  /**
   * Sets the value for the given field in the XML, creating new XML elements if required by the path.
   * An empty value removes the field.
   */
  public void setText(String path, String value) {

    // The value must be non-null, since length() is called on it; an empty value removes the field
    // instead of storing "".
    if (value.length() == 0) {
      removeText(path);
      return;
    }

    XmlElement e = root;
    String[] paths = StringUtil.split(path, "/");
    String attributeName = "";
    for (int i = 0; i < paths.length; i++) {
      String p = paths[i];

      if (p.indexOf("@") > 0) {
        attributeName = p.substring(p.indexOf("@") + 1);
        p = p.substring(0, p.indexOf("@"));
      }

      // For a plain step resolveElement is just findChild. For "name[n]" the first call already
      // creates any missing elements, so the second call finds the n-th one and the creation code
      // below is never reached.
      if (resolveElement(p, e) != null) {
        e = resolveElement(p, e);
        continue;
      }
      // only occurs when adding a new field--none has been created yet
      XmlElement te = new XmlElement();
      te.name = p;
      te.localName = p;
      // Namespace plus local name, the same form the XmlElement constructor builds for a URI
      // ending in "/".
      te.qualifiedName = "http://www.w3.org/2005/Atom/" + p;
      te.attributes = new Vector();
      te.prefix = "";
      te.namespace = "http://www.w3.org/2005/Atom/";
      e.addChild(te);
      e = e.findChild(p);
    }

    XmlAttribute a = null;
    if (attributeName.length() > 0) {
      if ((a = findAttribute(e.attributes, attributeName)) == null) {
        a = new XmlAttribute(attributeName, "", "", value);
        e.attributes.add(a);
      }
      else {
        a.value = value;
      }
    }
    else {
      // Replaces any existing text rather than appending to it.
      e.setText(value);
    }

  }

  /**
   * Removes the value for a field in the XML.
   */
  private void removeText(String path) {
    XmlElement e = root;
    String[] paths = StringUtil.split(path, "/");
    String attributeName = "";
    for (int i = 0; i < paths.length; i++) {
      String p = paths[i];

      if (p.indexOf("@") > 0) {
        attributeName = p.substring(p.indexOf("@") + 1);
        p = p.substring(0, p.indexOf("@"));
      }

      // A missing step means the field is already absent, so nothing changes.
      if (e.findChild(p) == null) {
        return;
      }

      e = e.findChild(p);
    }

    XmlAttribute a = null;
    if (attributeName.length() > 0) {
      if ((a = findAttribute(e.attributes, attributeName)) == null) {
        return;
      }
      else {
        // For a plain element path the text is left in place; the element goes only if the pruning
        // below finds it without children and attributes.
        e.attributes.remove(a);
      }
    }

    // walk back up the path, removing elements left without
    // children or attributes
    for (int i = paths.length - 1; i >= 0; i--) {
      // The walk climbs at most paths.length levels, so the root is never removed. E.g. removing
      // "author/name" drops name, then drops author too if that left it empty.
      if (e.getChildCount() == 0 && e.attributes.size() == 0) {
        XmlElement child = e;
        e = e.parent;
        e.removeChild(child);
      }
      else {
        break;
      }
    }
  }

  /**
   * Returns the child for the given path step, creating missing indexed elements where necessary.
   */
  private XmlElement resolveElement(String p, XmlElement e) {
    // E.g. "link[2]" gives xn "link" and xi 2. The index is read up to the last character, which
    // must be "]", and parseInt throws on a non-number.
    if (p.indexOf("[") <= -1) {
      e = e.findChild(p);
      return e;
    }

    String xn = p.substring(0, p.indexOf("["));
    int start = p.indexOf("[") + 1;
    int end = p.length() - 1;
    int xi = Integer.parseInt(p.substring(start, end));
    boolean found = false;
    int count = 1;
    for (int k = 0; k < e.getChildCount(); k++) {
      XmlElement ce = e.getChild(k);
      if (xn.equalsIgnoreCase(ce.name) || xn.equalsIgnoreCase(ce.localName) || xn.equalsIgnoreCase(ce.qualifiedName)) {
        if (count == xi) {
          e = ce;
          found = true;
          break;
        }
        count++;

      }
    }
    if (!found) {
      XmlElement te = null;
      // With one existing link and xi 2, count leaves the scan at 2, so one element is created and
      // returned. Created elements get an empty namespace and qualifiedName xn, unlike those made
      // in setText. An xi of 0 or less matches nothing, creates nothing and returns null.
      while (count <= xi) {
        // create new XmlElement
        te = new XmlElement();
        te.name = xn;
        te.localName = xn;
        te.qualifiedName = xn;
        te.attributes = new Vector();
        te.prefix = "";
        te.namespace = "";
        e.addChild(te);
        count++;
      }
      e = te;
    }
    return e;
  }

  /**
   * Writes the feed's elements, with the entry elements last.
   */
  public void write(XmlWriter writer) {
    // The flag is checked only when e is root, so nested elements of each top-level child are
    // written in full in whichever pass that child belongs to.
    writeChildren(root, writer, "\t", false);
    writeChildren(root, writer, "\t", true);
  }

  /**
   * Recursively writes the children of an XmlElement to the writer.
   */
  private void writeChildren(XmlElement e, XmlWriter writer, String prefix, boolean wroteEntries) {
    String key = "";
    for (int i = 0; i < e.getChildCount(); i++) {
      XmlElement child = e.getChild(i);

      // At the top level, non-entry elements go in the first pass and entry elements in the second.
      if (e == root) {
        if (!wroteEntries && "entry".equalsIgnoreCase(child.name)) {
          continue;
        }
        if (wroteEntries && !"entry".equalsIgnoreCase(child.name)) {
          continue;
        }
      }

      // Each start tag begins on a new CRLF line, indented one tab deeper per level, with
      // attribute values escaped quotes included.
      writer.append("\r\n" + prefix + "<" + child.name);
      for (int j = 0; j < child.attributes.size(); j++) {
        XmlAttribute tmpAtt = (XmlAttribute) child.attributes.elementAt(j);
        key = tmpAtt.prefix.length() > 0 ? tmpAtt.prefix + ":" + tmpAtt.name : tmpAtt.name;
        writer.append(" " + key + "=" + "\"" + escapeXml(tmpAtt.value, true) + "\"");
      }
      // An element with neither children nor text self-closes. One with children gets its closing
      // tag on its own line and has only its children written. Text-only content sits inline
      // before the end tag.
      if (child.getChildCount() == 0 && child.getText().length() == 0) {
        writer.append("/>");
      }
      else {
        writer.append(">");
        if (child.getChildCount() > 0) {
          writeChildren(child, writer, prefix + "\t", wroteEntries);
          writer.append("\r\n" + prefix + "</" + child.name + ">");
        }
        else if (child.getText().length() > 0) {
          writeContent(child, writer);
          writer.append("</" + child.name + ">");
        }
      }

    }
  }

  /**
   * Writes the contents of the element to the writer, escaping as necessary.
   */
  private void writeContent(XmlElement e, XmlWriter writer) {
    XmlAttribute a = findAttribute(e.attributes, "type");
    if (a == null) {
      writer.append(escapeXml(e.getText(), false));
      return;
    }
    // text and html are both escaped, so html markup is stored as entities.
    switch (typeCode(a.value)) {
      case 0: // text
        writer.append(escapeXml(e.getText(), false));
        break;
      case 1: // html
        writer.append(escapeXml(e.getText(), false));
        break;
      case 2: // xhtml
        String text = e.getText();
        // E.g. "<div>..." is not wrapped, since its first ">" comes after "div", but "<p>div</p>"
        // is wrapped because ">" at index 2 precedes "div" at index 3.
        if (text.indexOf("div") < 0 || text.indexOf(">") < text.indexOf("div")) {
          text = "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + text + "</div>";
        }
        writer.append(text);
        break;
      default:
        writer.append(e.getText());
    }
  }

  /**
   * Escapes &, < and > in the given string; double quotes are escaped only if escapeQuotes is set.
   */
  private static String escapeXml(String input, boolean escapeQuotes) {
    // Input must be non-null. Apostrophes are never escaped; attribute values are written inside
    // double quotes, so "&quot;" is enough there.
    StringBuffer output = new StringBuffer();
    for (int i = 0; i < input.length(); i++) {
      char ch = input.charAt(i);
      switch (ch) {
        case '"':
          if (escapeQuotes) {
            output.append("&quot;");
            break;
          }
          output.append(ch);
          break;
        // An unescaped "&" would start an entity in the output, so it is always escaped.
        case '&':
          output.append("&amp;");
          break;
        case '<':
          output.append("&lt;");
          break;
        case '>':
          output.append("&gt;");
          break;
        default:
          output.append(ch);
      }
    }

    return output.toString();
  }

  /**
   * Inverse of typeCode for 0–2, used when writing type attributes.
   */
  private String typeName(int code) {
    switch (code) {
      case 0:
        return "text";
      case 1:
        return "html";
      case 2:
        return "xhtml";
      default:
        return "";
    }

  }

  private int typeCode(String name) {
    // Matching ignores case, and "text", "" and any other name give 0.
    if (name.equalsIgnoreCase("html")) {
      return 1;
    }
    else if (name.equalsIgnoreCase("xhtml")) {
      return 2;
    }
    return 0;
  }

  public Object clone() throws CloneNotSupportedException {
    // Object.clone copies fields by reference, so the clone shares the same root tree and edits
    // through either are seen by both.
    return super.clone();
  }

}
