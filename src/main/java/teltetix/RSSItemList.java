package teltetix;

import TalvoLio.az;
import TalvoLio.d5;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * List that holds internal d5 items but hands out RSSItem wrappers.
 */
public final class RSSItemList extends az {
  // Constructors
  public RSSItemList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  // Conversion between public wrappers and internal items
  public Object a(Object obj) {
    if (obj instanceof RSSItem) {
      return obj;
    }
    else {
      return new RSSItem((d5)obj);
    }
  }

  /**
   * Unwraps to the stored d5 item.
   */
  public Object b(Object obj) {
    if (obj instanceof d5) {
      return obj;
    }
    else {
      return ((RSSItem)obj).item;
    }
  }

  // Public methods
  public RSSItem item(int i) {
    return (RSSItem)get(i);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }
  /**
   * Elements are cloned on insertion; a read-only list throws before anything is added.
   */
  public boolean addAll(int index, Collection c) {
    if (this.b) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    else {
      boolean changed = false;
      Iterator itr = c.iterator();
      // Returns true only for a non-empty c.
      if (itr.hasNext()) {
        changed = true;
      }
      while (itr.hasNext()) {
        add(index++, ((RSSItem)itr.next()).clone());
      }
      return changed;
    }
  }
  public int size() {
    return super.size();
  }
}
