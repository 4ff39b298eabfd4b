/*
 * Converting list whose wrap and unwrap move items between DirEntryCore and DirEntry form, with
 * addAll inserting clones of the given entries.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.DirEntryCore;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class DirEntryList extends ConvertingList {
  public DirEntryList(List delegate, boolean readOnly) {
    super(delegate, readOnly);
  }

  public Object wrap(Object item) {
    if (item instanceof DirEntry) {
      return item;
    } else {
      return new DirEntry((DirEntryCore) item);
    }
  }

  public Object unwrap(Object item) {
    if (item instanceof DirEntryCore) {
      return item;
    } else {
      return ((DirEntry) item).delegate;
    }
  }

  public DirEntry item(int index) {
    return (DirEntry) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * A read-only list throws before any insert. Otherwise each element, cast to DirEntry, is cloned
   * into index, index+1 and so on, so index 2 with three items fills positions 2 to 4. Returns
   * true only when c is non-empty.
   */
  public boolean addAll(int index, Collection c) {
    if (readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    boolean result = false;
    for (Iterator it = c.iterator(); it.hasNext(); ) {
      result = true;
      add(index++, ((DirEntry) it.next()).clone());
    }
    return result;
  }

  public int size() {
    return super.size();
  }
}
