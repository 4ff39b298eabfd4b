/*
 * Presents a list of native LdapModification items as LDAPAttribute objects, with a typed item
 * accessor and bulk inserts that copy each element. The readOnly flag given at construction blocks
 * those inserts.
 */
package teltetix;

import TalvoLio.LdapModification;
import TalvoLio.ConvertingList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * List view over native LdapModification items. wrap and unwrap convert between native and public
 * types on each access.
 */
public final class LDAPAttributeList extends ConvertingList {
  public LDAPAttributeList(List container, boolean readOnly) {
    super(container, readOnly);
  }  
  
  public Object wrap(Object value) {
    return (value instanceof LDAPAttribute) ? value : new LDAPAttribute((LdapModification)value);
  }
  
  public Object unwrap(Object value) {
    return (value instanceof LdapModification) ? value : ((LDAPAttribute)value).nativeAttribute;
  }
  
  public LDAPAttribute item(int index) {
    return (LDAPAttribute)get(index);
  }
  
  public boolean addAll(Collection c) {
    return addAll(size(), c);
  };

  
  /**
   * Every element of c must be an LDAPAttribute. Each one is cloned and inserted at index, index+1
   * and so on, so the source order is kept: with index 2 and three elements they land at 2, 3 and
   * 4. Returns true whenever c is non-empty.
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
      add(index++, ((LDAPAttribute) e.next()).clone());
      }
    return modified;
  }
  
  public int size() {
    return super.size();
  }
};
