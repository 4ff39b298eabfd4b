/*
 * Attribute list built on ConvertingList: wrap turns an XmlAttribute into an XMLAttribute, and
 * unwrap returns the inner XmlAttribute, each passing through objects already of the target type;
 * item casts get's result to XMLAttribute.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.XmlAttribute;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class XMLAttributeList extends ConvertingList {
  public XMLAttributeList(List l, boolean prot) {
    super(l, prot);
  }

  public Object wrap(Object o) {
    if (o instanceof XMLAttribute)
      return o;
    else
      return new XMLAttribute((XmlAttribute) o);
  }

  public Object unwrap(Object o) {
    if (o instanceof XmlAttribute)
      return o;
    else
      return ((XMLAttribute) o).attribute;
  }

  public XMLAttribute item(int index) {
    return (XMLAttribute)get(index);
  }

  public boolean addAll(Collection ct) {
    return addAll(size(), ct);
  }

  /**
   * Throws when readOnly; returns true for any non-empty ct and inserts a clone of each element,
   * which must be an XMLAttribute or a ClassCastException follows, at successive indexes, so index
   * 2 with two elements fills 2 and 3.
   */
  public boolean addAll(int index, Collection ct) {
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean ret = false;
    Iterator iter = ct.iterator();
    if (iter.hasNext())
      ret = true;
    while (iter.hasNext())
      add(index++, ((XMLAttribute)iter.next()).clone());
    return ret;
  }

  public int size() {
    return super.size();
  }
}
