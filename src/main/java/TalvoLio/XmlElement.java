package TalvoLio;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * XML Element.
 */
public class XmlElement
    implements Cloneable {
  /**
   * Parent of this element.
   */
  public XmlElement parent;

  /**
   * Namespace prefix of this element's name.
   */
  public String prefix;

  /**
   * Xml Namespace.
   */
  public String namespace;
  /**
   * Name of this element.
   */
  public String name;
  /**
   * Local (unqualified) name of this element.
   */
  public String localName;
  /**
   * Qualified name of this element: the namespace URI followed by the local name.
   */
  public String qualifiedName;

  /**
   * Collection of namespaces (prefix+uri pairs) associated with this element
   */
  public Vector namespaces = new Vector();

  /**
   * Collection of name-value pairs for all attributes associated with this element
   */
  public Vector attributes = new Vector();

  /**
   * Collection of XmlElement objects for all children of this element.
   */
  public Vector children = new Vector();

  /**
   * Collection of child names.
   */
  public Vector childNames = new Vector();

  /**
   * Collection of child local names.
   */
  public Vector childLocalNames = new Vector();

  /**
   * Collection of child keys (qualified names).
   */
  public Vector childKeys = new Vector();

  /**
   * Collection of children, keyed on their qualified names.
   */
  public Hashtable childrenByKey = new Hashtable();

  /**
   * Concatenated value of this element's Text nodes.
   */
  public StringBuffer text = new StringBuffer();

  /**
   * Kind of this element.
   */
  public int kind;

  public int position;

  public int index;

  public int depth;

  /**
   * Creates a new XML Element object.
   */
  public XmlElement() {
  }

  /**
   * Creates a new XML Element with the given parent, names, attributes and namespaces.
   */
  public XmlElement(XmlElement parent, String uri, String name, String prefix, String local,
                    Vector attributes, Vector namespaces, int kind, int index) {
    this.parent = parent;
    this.namespace = uri;
    this.name = name;
    this.prefix = prefix;
    this.localName = local;
    if (!uri.endsWith("/")) {

      this.qualifiedName = uri + "/" + local;
    }
    else {

      this.qualifiedName = uri + local;
    }
    // The given vectors are stored by reference, so later changes to them show up in this element.
    this.attributes = attributes;
    this.namespaces = namespaces;
    this.kind = kind;
    this.index = index;
  }

  /**
   * Returns a path to this element containing all ancestor nodes separated by forward slashes.
   */
  public String getPath() {
    // Recursive. A root "feed" with child "title" gives "/feed/title" for the child.
    return (parent != null ? parent.getPath() : "") + "/" + name;
  }

  /**
   * Gets the number of children this element has.
   */
  public int getChildCount() {
    return children.size();
  }

  /**
   * Retrieves a vector of elements matching the given name.
   */
  private Vector getChildList(String key) {
    for (java.util.Enumeration l = childrenByKey.keys();
         l.hasMoreElements(); ) {
      String k = (String) l.nextElement();
      // A key matches directly, or through its first child whose name or local name equals the
      // argument, compared case-sensitively. Returns null when nothing matches.
      if (!k.equals(key)) {
        XmlElement e = findChild(k);
        if (!e.name.equals(key)) {
          if (!e.localName.equals(key)) {
            continue;
          }
        }
      }
      return (Vector) childrenByKey.get(k);
    }
    return null;
  }

  /**
   * Returns the number of children with the given name.
   */
  public int countChildren(String name) {
    Vector list = getChildList(name);
    return list == null ? 0 : list.size();
  }

  /**
   * Returns the namespace URI for the given prefix or URI, looking up the hierarchy.
   */
  public String getAttribute(String name) {
    // Resolves a namespace prefix or URI. The nearest declaration, walking up through parents,
    // wins; "" means none was found up to the root.
    for (int i = 0; i < namespaces.size(); i++) {
      XmlNamespace ns = (XmlNamespace) namespaces.get(i);
      if (ns.prefix.equals(name) ||
          ns.uri.equals(name)) {
        return ns.uri;
      }
    }
    return parent != null ? parent.getAttribute(name) : "";
  }

  /**
   * Selects an XmlElement from a subset of the DOM for this XMLElement.
   */
  public XmlElement select(String path) {
    StringTokenizer st = new StringTokenizer(path, "/");
    return selectTokens(st);
  }

  /**
   * Selects an XmlElement recursively for a set of StringTokens.
   */
  public XmlElement selectTokens(StringTokenizer st) {
    return selectStep(st, false);
  }

  /**
   * Resolve a single step of an XPath expression. When strict is true, this element
   * itself is matched against the step instead of its children.
   */
  public XmlElement selectStep(StringTokenizer st, boolean strict) {
    XmlElement ret = null;
    XmlElement e = this;
    // The path must have at least one token, or nextToken throws.
    String step = st.nextToken();

    // handle "." and ".." as path tokens
    if (step.equals(".")) {
      ret = e;
    }
    else if (step.equals("..")) {
      ret = e.parent;
    }
    else {
      // isolate predicate, if one exists
      int ix;
      String predicate = "";
      if ((ix = step.indexOf("[")) > -1) {
        // A "[" must be followed by "]" in the same step, or substring throws.
        predicate = step.substring(ix + 1, step.indexOf("]", ix)).trim();
        step = step.substring(0, ix).trim();
      }

      // extract single step without predicate or prefix
      String prefix = "";
      if ((ix = step.indexOf(":")) != -1) {
        // An undeclared prefix resolves to "", and the step then selects nothing.
        prefix = getAttribute(step.substring(0, ix).trim());
        if (strict &&
            !prefix.equals(namespace)) {
          return null;
        }
        else if (prefix.length() == 0) {
          return null;
        }

        step = step.substring(ix + 1).trim();
      }

      // combine prefix and uri if both are present
      if (step.length() > 0 &&
          prefix.length() > 0) {
        if (!prefix.endsWith("/")) {
          step = prefix + "/" + step;
        }
        else {
          step = prefix + step;
        }

        if (strict &&
            step.length() > 0 &&
            !step.equals(qualifiedName)) {
          return null;
        }
      }

      // get matching set of children
      if (predicate.length() > 0) {
        Vector list = null;
        if (step.length() == 0) {
          list = e.children;
        }
        else {
          list = e.getChildList(step);
        }

        if (list == null) {
          return null;
        }

        // handle numeric index predicate
        if (isDigits(predicate)) {
          // Indexes are 1-based: "[1]" is the first match and "[0]" selects nothing. In strict
          // mode only "[1]" passes, with this element standing for that first match.
          int index = parseIndex(predicate) - 1;
          if (index < 0 ||
              index >= list.size()) {
            return null;
          }
          else if (!strict) {
            ret = (XmlElement) list.elementAt(index);
          }
          else if (index != 0) {
            return null;
          }
        }
        // handle [@attr] or [@attr=value] predicates
        else if (predicate.startsWith("@")) {
          String attr = "";
          String value = "";

          // isolate @name or @name=value string
          if ((ix = predicate.indexOf("=", 1)) > 1) {
            // get attribute name
            attr = predicate.substring(1, ix).trim();

            // get attribute value
            ix++;
            int endIx = predicate.length() - 1;
            char ch = predicate.charAt(endIx);
            if (ch == '"' ||
                ch == '\'') {
              // Leading and trailing runs of the closing quote character are stripped:
              // "@rel='alt'" gives attr "rel" and value "alt".
              for (char q = ch; predicate.charAt(ix) == q; ix++) {
                ;
              }
            }
            ch = predicate.charAt(endIx);
            if (ch == '"' ||
                ch == '\'') {
              for (char q = ch; predicate.charAt(endIx) == q; endIx--) {
                ;
              }
            }
            value = predicate.substring(ix, endIx + 1).trim();
          }
          else {
            // get attribute name
            attr = predicate.substring(1).trim();
            value = null;
          }

          // search element list
          if (!strict) {
            for (int i = 0; i < list.size(); i++) {
              XmlElement tmp = (XmlElement) list.elementAt(i);
              if (tmp.hasAttribute(attr, value)) {
                ret = tmp;
                break;
              }
            }
          }
          else if (!hasAttribute(attr, value)) {
            return null;
          }
        }
        // handle function last()
        else if (predicate.startsWith("last()")) {
          int index;
          if ((index = predicate.indexOf("-")) > -1) {
            String str = predicate.substring(index + 1).trim();
            if (!isDigits(str)) {
              return null;
            }

            // Counted from the end, 0-based: with 5 matches, "last()-1" gives index 3, the fourth.
            // "last()-" passes isDigits as empty, parses to 0, and selects the last match.
            index = list.size() - 1 - parseIndex(str);
            if (index < 0) {
              return null;
            }
            else if (!strict) {
              ret = (XmlElement) list.elementAt(index);
            }
            else if (index != 0) {
              return null;
            }
          }
          else if (!strict) {
            ret = (XmlElement) list.elementAt(list.size() - 1);
          }
        }
        else {
          return null;
        }
      }
      else if (!strict) {
        ret = e.findChild(step);
      }
    }

    // In strict mode every check above has passed, so the result is this element itself.
    if (strict) {
      ret = this;
    }
    // Remaining steps are resolved non-strictly from the selected element; a null at any step ends
    // the walk with null.
    if (st.hasMoreTokens() && ret != null) {
      ret = ret.selectStep(st, false);
    }
    return ret;
  }

  /**
   * Returns true if the given string consists only of digits.
   */
  private static boolean isDigits(String d) {
    // An empty string counts as digits.
    for (int i = 0; i < d.length(); i++) {
      if (!Character.isDigit(d.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Parses an int value from a string. String contains only digits.
   */
  private static int parseIndex(String d) {
    int ix = 0;
    for (int i = 0; i < d.length(); i++) {
      ix = (ix * 10) + (d.charAt(i) - '0');
    }
    return ix;
  }

  /**
   * Returns true if this element has the specified attribute and value.
   */
  public boolean hasAttribute(String name, String value) {
    String prefix = "";
    int ix;
    // The prefix is compared only when the name has one. Names and values must match exactly, case
    // included; a null value matches any value.
    if ((ix = name.indexOf(":")) >= 0) {
      prefix = name.substring(0, ix);
      name = name.substring(ix + 1);
    }

    for (int i = 0; i < attributes.size(); i++) {
      XmlAttribute attr = (XmlAttribute) attributes.elementAt(i);
      // check name
      if (prefix.length() > 0 &&
          !attr.prefix.equals(prefix)) {
        continue;
      }
      else if (!attr.name.equals(name)) {
        continue;
      }

      // check value
      if (value == null || attr.value.equals(value)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Adds a child to the element.
   */
  public void addChild(XmlElement child) {
    // add to main collection
    children.addElement(child);

    // add to key arrays
    childNames.addElement(child.name);
    // These vectors stay index-aligned with children; removeChildAt, setChild and insertChild
    // depend on that. The child's parent is reassigned, but it is not taken out of an earlier
    // parent.
    childKeys.addElement(child.qualifiedName);
    childLocalNames.addElement(child.localName);
    child.parent = this;

    // add by key (qualified name)
    Vector v = getChildList(child.qualifiedName);
    if (v == null) {
      v = new Vector();
      childrenByKey.put(child.qualifiedName, v);
    }
    v.addElement(child);
  }

  /**
   * Removes a single child of this element from the element by its XPath.
   */
  public void removePath(String path) {
    // Only the first element the path selects is removed; if nothing matches, removeChild ignores
    // the null.
    removeChild(select(path));
  }

  /**
   * Removes the specified child from the element.
   */
  public void removeChild(XmlElement child) {
      // indexOf uses equals, which XmlElement does not override, so only this exact instance is
      // found.
      int ix = child != null ? children.indexOf(child) : -1;

      if (ix != -1) {
          removeChildAt(ix);
      }
  }

  /**
   * Removes the specified child from the element.
   */
  public void removeChildAt(int ix) {
    // An out-of-range index is ignored.
    if (ix == -1 || ix >= children.size()) {
      return;
    }

    XmlElement child = (XmlElement) children.elementAt(ix);
    children.removeElementAt(ix);

    // remove from key arrays
    childNames.removeElementAt(ix);
    childKeys.removeElementAt(ix);
    childLocalNames.removeElementAt(ix);

    // remove by key (qualified name)
    Vector v = getChildList(child.qualifiedName);
    if (v != null) {
      v.removeElementAt(v.indexOf(child));
      if (v.size() == 0) {
        // An emptied list is dropped so getChildList returns null and countChildren gives 0.
        childrenByKey.remove(child.qualifiedName);
      }
    }
  }

  /**
   * Searches for a child element by name. The child's name may match its name,
   * local name or qualified name, ignoring case.
   */
  public XmlElement findChild(String name) {
    for (int i = 0; i < getChildCount(); i++) {
      XmlElement child = getChild(i);
      // Returns the first match in child order. A null name on a child never matches, since
      // equalsIgnoreCase(null) is false.
      if (name.equalsIgnoreCase(child.name) ||
          name.equalsIgnoreCase(child.localName) ||
          name.equalsIgnoreCase(child.qualifiedName)) {
        return child;
      }
    }
    return null;
  }

  /**
   * Returns the child at the specified position within this element.
   */
  public XmlElement getChild(int ix) {
    return (XmlElement) children.elementAt(ix);
  }

  /**
   * Sets the child at the specified position within this element.
   */
  public void setChild(XmlElement child, int ix) {
      XmlElement target = getChild(ix);
      Vector v = target == null ? null: getChildList(target.qualifiedName);
    if (v == null) {
      v = new Vector();
      childrenByKey.put(child.qualifiedName, v);
    }

    int index = v.indexOf(target);
    if (index > -1 && !target.qualifiedName.equals(child.qualifiedName)) {
      v.removeElementAt(index);
      if (v.size() == 0) {
        childrenByKey.remove(target.qualifiedName);
      }
      v = getChildList(child.qualifiedName);
      if (v == null) {
        v = new Vector();
        childrenByKey.put(child.qualifiedName, v);
      }
      index = countKeysBefore(child.qualifiedName, ix);
      v.insertElementAt(child, index);
    }

    // replace the entry in the main collection
    children.setElementAt(child, ix);

    // replace name
    childNames.setElementAt(child.name, ix);
    childKeys.setElementAt(child.qualifiedName, ix);
    childLocalNames.setElementAt(child.localName, ix);
    child.parent = this;

    // replace by key (qualified name)
    if (index > -1) {
      v.setElementAt(child, index);
    }
    else {
      v.addElement(child);
    }
  }

  /**
   * Inserts an XMLElement in the collection of children.
   */
  public void insertChild(XmlElement child, int ix) {
    Vector v = getChildList(child.qualifiedName);
    if (v == null) {
      v = new Vector();
      childrenByKey.put(child.qualifiedName, v);
    }

    int index = countKeysBefore(child.qualifiedName, ix);

    // insert into the main collection
    children.insertElementAt(child, ix);
    childNames.insertElementAt(child.name, ix);
    childKeys.insertElementAt(child.qualifiedName, ix);
    childLocalNames.insertElementAt(child.localName, ix);
    child.parent = this;

    // insert by key (qualified name): the child goes just after the same-keyed children that
    // precede it.
    v.insertElementAt(child, index);
  }

  private int countKeysBefore(String key, int ix) {
    int n = 0;
    for (int i = 0; i < ix; i++) {
      if (key.equals(childKeys.elementAt(i))) {
        n++;
      }
    }
    return n;
  }

  public String getText() {
    return text.toString();
  }

  public void setText(String s) {
    text.setLength(0);
    text.append(s);
  }

  /**
   * Shallow copy: the clone shares the children, attributes and text objects.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
