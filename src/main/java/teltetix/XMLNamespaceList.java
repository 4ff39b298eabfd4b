/*
 * Namespace list built on ConvertingList: wrap turns an XmlNamespace into an XMLNamespace, and
 * unwrap returns the inner XmlNamespace, each passing through objects already of the target type;
 * item casts get's result to XMLNamespace.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.XmlNamespace;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class XMLNamespaceList extends ConvertingList {
  public XMLNamespaceList(List l, boolean prot) {
    super(l, prot);
  }

  public Object wrap(Object o) {
    if (o instanceof XMLNamespace)
      return o;
    else
      return new XMLNamespace((XmlNamespace) o);
  }

  public Object unwrap(Object o) {
    if (o instanceof XmlNamespace)
      return o;
    else
      return ((XMLNamespace) o).namespace;
  }

  public XMLNamespace item(int index) {
    return (XMLNamespace)get(index);
  }

  public boolean addAll(Collection ct) {
    return addAll(size(), ct);
  }

  /**
   * Throws when readOnly; returns true for any non-empty ct and inserts a clone of each element,
   * which must be an XMLNamespace or a ClassCastException follows, at successive indexes, so index
   * 1 with two elements fills 1 and 2.
   */
  public boolean addAll(int index, Collection ct) {
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean ret = false;
    Iterator iter = ct.iterator();
    if (iter.hasNext())
      ret = true;
    while (iter.hasNext())
      add(index++, ((XMLNamespace)iter.next()).clone());
    return ret;
  }

  public int size() {
    return super.size();
  }
}
