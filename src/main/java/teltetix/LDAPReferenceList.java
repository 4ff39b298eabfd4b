/*
 * Presents native TextValue items as LDAPReference objects, with a typed item accessor and bulk
 * inserts that copy each added reference. The readOnly flag given at construction blocks those
 * inserts.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.TextValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class LDAPReferenceList extends ConvertingList {
  public LDAPReferenceList(List container, boolean readOnly) {
    super(container, readOnly);
  }  
  
  /**
   * Already-wrapped values pass through. Anything else is cast to TextValue and wrapped around
   * the same object, without a copy.
   */
  public Object wrap(Object value) {
    return (value instanceof LDAPReference) ? value : new LDAPReference((TextValue)value);
  }
  
  /**
   * Reverses wrap: native items pass through, and wrappers give back their shared TextValue.
   */
  public Object unwrap(Object value) {
    return (value instanceof TextValue) ? value : ((LDAPReference)value).nativeReference;
  }
  
  public LDAPReference item(int index) {
    return (LDAPReference)get(index);
  }
  
  public boolean addAll(Collection c) {
    return addAll(size(), c);
  };

  
  /**
   * Elements must be LDAPReference objects. Each is cloned and inserted at consecutive positions
   * from index, so two elements added at index 0 end up at 0 and 1. The result is true for any
   * non-empty collection.
   */
  public boolean addAll(int index, Collection c) {
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    
    boolean modified = false;
    Iterator e = c.iterator();

    if (e.hasNext()) {
      modified = true;
      }

    while (e.hasNext()) {
      add(index++, ((LDAPReference) e.next()).clone());
      }
    return modified;
  }
  
  public int size() {
    return super.size();
  }
};
