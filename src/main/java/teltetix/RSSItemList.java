package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.RssItem;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * List that holds internal RssItem items but hands out RSSItem wrappers.
 */
public final class RSSItemList extends ConvertingList {
  // Constructors
  public RSSItemList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  // Conversion between public wrappers and internal items
  public Object wrap(Object obj) {
    if (obj instanceof RSSItem) {
      return obj;
    }
    else {
      return new RSSItem((RssItem)obj);
    }
  }

  /**
   * Unwraps to the stored RssItem item.
   */
  public Object unwrap(Object obj) {
    if (obj instanceof RssItem) {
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
    if (readOnly) {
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
