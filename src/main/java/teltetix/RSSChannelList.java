package teltetix;

import TalvoLio.az;
import TalvoLio.d2;

import java.util.Collection;
import java.util.Iterator;

/**
 * List that holds internal d2 channels but hands out RSSChannel wrappers.
 */
public final class RSSChannelList extends az {
  // Conversion between public wrappers and internal items
  public Object a(Object obj) {
    if (obj instanceof RSSChannel) {
      return obj;
    }
    else {
      return new RSSChannel((d2)obj);
    }
  }

  /**
   * Unwraps to the stored d2 channel.
   */
  public Object b(Object obj) {
    if (obj instanceof d2) {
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
        add(index++, ((RSSChannel)itr.next()).clone());
      }
      return changed;
    }
  }
  public int size() {
    return super.size();
  }
}
