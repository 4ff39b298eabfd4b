/*
 * Converting list that hands out GroupInfo wrappers over GroupInfoCore items. item gives typed
 * access by index, and addAll inserts clones of the given GroupInfo objects.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.GroupInfoCore;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class GroupInfoList extends ConvertingList {
  public GroupInfoList(List delegate, boolean readOnly) {
    super(delegate, readOnly);
  }

  public Object wrap(Object item) {
    if (item instanceof GroupInfo) {
      return item;
    } else {
      return new GroupInfo((GroupInfoCore) item);
    }
  }

  public Object unwrap(Object item) {
    if (item instanceof GroupInfoCore) {
      return item;
    } else {
      return ((GroupInfo) item).delegate;
    }
  }

  public GroupInfo item(int index) {
    return (GroupInfo) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Read-only lists throw before any change. Elements must be GroupInfo; clones go to index,
   * index+1 and so on in input order. True means at least one was added.
   */
  public boolean addAll(int index, Collection c) {
    if (readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    boolean result = false;
    for (Iterator it = c.iterator(); it.hasNext(); ) {
      result = true;
      add(index++, ((GroupInfo) it.next()).clone());
    }
    return result;
  }

  public int size() {
    return super.size();
  }
}
