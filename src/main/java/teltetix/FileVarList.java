/*
 * Converting list mapping StreamBody items to FileVar wrappers and back; addAll stores clones
 * rather than the caller's FileVar objects.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.StreamBody;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class FileVarList extends ConvertingList {
  public FileVarList(List delegate, boolean readOnly) {
    super(delegate, readOnly);
  }

  public Object wrap(Object item) {
    if (item instanceof FileVar) {
      return item;
    } else {
      return new FileVar((StreamBody) item);
    }
  }

  /**
   * A StreamBody passes through as is; a FileVar gives up its delegate.
   */
  public Object unwrap(Object item) {
    if (item instanceof StreamBody) {
      return item;
    } else {
      return ((FileVar) item).delegate;
    }
  }

  public FileVar item(int index) {
    return (FileVar) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Throws on a read-only list; otherwise inserts a clone of each FileVar at consecutive positions
   * starting at index, returning true if c had any element.
   */
  public boolean addAll(int index, Collection c) {
    if (readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    boolean result = false;
    for (Iterator it = c.iterator(); it.hasNext(); ) {
      result = true;
      add(index++, ((FileVar) it.next()).clone());
    }
    return result;
  }

  public int size() {
    return super.size();
  }
}
