/*
 * Extends ConvertingList so its backing List keeps RssChannel objects while item returns
 * RSSChannel views. wrap builds a view that shares the stored channel, and unwrap pulls the
 * channel back out. Both addAll overloads clone each RSSChannel before inserting it.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.RssChannel;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * List that holds internal RssChannel channels but hands out RSSChannel wrappers.
 */
public final class RSSChannelList extends ConvertingList {
  public RSSChannelList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  // Conversion between public wrappers and internal items
  public Object wrap(Object obj) {
    // Values that are already RSSChannel objects are returned as is; anything else is cast to
    // RssChannel and wrapped.
    if (obj instanceof RSSChannel) {
      return obj;
    }
    else {
      return new RSSChannel((RssChannel)obj);
    }
  }

  /**
   * Unwraps to the stored RssChannel channel.
   */
  public Object unwrap(Object obj) {
    if (obj instanceof RssChannel) {
      return obj;
    }
    else {
      return ((RSSChannel)obj).channel;
    }
  }

  // Public methods
  public RSSChannel item(int i) {
    return (RSSChannel)get(i);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }
  public boolean addAll(int index, Collection c) {
    // Read-only lists reject bulk adds before the collection is touched.
    if (readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }
    else {
      boolean changed = false;
      Iterator itr = c.iterator();
      if (itr.hasNext()) {
        changed = true;
      }
      while (itr.hasNext()) {
        // Elements must be RSSChannel objects; index advances per insert, so [a, b] added at 0
        // land at 0 and 1 in order.
        add(index++, ((RSSChannel)itr.next()).clone());
      }
      return changed;
    }
  }
  public int size() {
    return super.size();
  }
}
