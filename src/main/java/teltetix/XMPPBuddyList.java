/*
 * Buddy list built on ConvertingList: wrap turns a PresenceEntry into an XMPPBuddy that shares
 * that entry, unwrap returns the inner PresenceEntry, and objects already of the target type pass
 * through unchanged; item casts get's result to XMPPBuddy.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.PresenceEntry;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * List view that stores PresenceEntry objects and hands out XMPPBuddy wrappers.
 */
public final class XMPPBuddyList extends ConvertingList {
  public XMPPBuddyList(List l, boolean prot) {
    super(l, prot);
  }

  public Object wrap(Object o) {
    if (o instanceof XMPPBuddy)
      return o;
    else
      return new XMPPBuddy((PresenceEntry) o);
  }

  public Object unwrap(Object o) {
    if (o instanceof PresenceEntry)
      return o;
    else
      return ((XMPPBuddy) o).buddy;
  }

  public XMPPBuddy item(int index) {
    return (XMPPBuddy)get(index);
  }

  public boolean addAll(Collection ct) {
    return addAll(size(), ct);
  }

  /**
   * Throws when readOnly; returns true for any non-empty ct and inserts a clone of each element,
   * which must be an XMPPBuddy or a ClassCastException follows, at successive indexes, so index 4
   * with two elements fills 4 and 5; an empty ct adds nothing and returns false.
   */
  public boolean addAll(int index, Collection ct) {
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean ret = false;
    Iterator iter = ct.iterator();
    if (iter.hasNext())
      ret = true;
    while (iter.hasNext())
      add(index++, ((XMPPBuddy)iter.next()).clone());
    return ret;
  }

  public int size() {
    return super.size();
  }
}
