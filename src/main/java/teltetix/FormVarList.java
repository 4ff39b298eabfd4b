/*
 * Converting list between Attribute core items and FormVar wrappers; addAll stores a clone of each
 * FormVar rather than the caller's object.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.Attribute;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class FormVarList extends ConvertingList {
  public FormVarList(List delegate, boolean readOnly) {
    super(delegate, readOnly);
  }

  public Object wrap(Object item) {
    if (item instanceof FormVar) {
      return item;
    } else {
      return new FormVar((Attribute) item);
    }
  }

  /**
   * Accepts either form: an Attribute is returned as is, and a FormVar yields its delegate.
   */
  public Object unwrap(Object item) {
    if (item instanceof Attribute) {
      return item;
    } else {
      return ((FormVar) item).delegate;
    }
  }

  public FormVar item(int index) {
    return (FormVar) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Throws if read-only; otherwise clones each FormVar into consecutive slots from index, so index
   * 1 with two vars fills slots 1 and 2. Returns true for a non-empty c.
   */
  public boolean addAll(int index, Collection c) {
    if (readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    boolean result = false;
    for (Iterator it = c.iterator(); it.hasNext(); ) {
      result = true;
      add(index++, ((FormVar) it.next()).clone());
    }
    return result;
  }

  public int size() {
    return super.size();
  }
}
