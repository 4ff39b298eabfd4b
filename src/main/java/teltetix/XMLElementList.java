/*
 * Element list built on ConvertingList: wrap turns an XmlElement into an XMLElement, and unwrap
 * returns the inner XmlElement, each passing through objects already of the target type; item
 * casts get's result to XMLElement.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.XmlElement;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class XMLElementList extends ConvertingList {
  public XMLElementList(List l, boolean prot) {
    super(l, prot);
  }

  public Object wrap(Object o) {
    if (o instanceof XMLElement)
      return o;
    else
      return new XMLElement((XmlElement) o);
  }

  public Object unwrap(Object o) {
    if (o instanceof XmlElement)
      return o;
    else
      return ((XMLElement) o).element;
  }

  public XMLElement item(int index) {
    return (XMLElement)get(index);
  }

  public boolean addAll(Collection ct) {
    return addAll(size(), ct);
  }

  /**
   * Throws when readOnly; returns true for any non-empty ct and inserts a clone of each element,
   * which must be an XMLElement or a ClassCastException follows, at successive indexes, so index 0
   * with three elements fills 0, 1 and 2.
   */
  public boolean addAll(int index, Collection ct) {
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean ret = false;
    Iterator iter = ct.iterator();
    if (iter.hasNext())
      ret = true;
    while (iter.hasNext())
      add(index++, ((XMLElement)iter.next()).clone());
    return ret;
  }

  public int size() {
    return super.size();
  }
}
