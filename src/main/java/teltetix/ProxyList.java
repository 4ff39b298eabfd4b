/*
 * Backs a ConvertingList with ProxySettings objects and presents them as Proxy objects, with wrap
 * and unwrap translating in each direction; item casts get's result to Proxy. Both addAll
 * overloads insert clones of the given Proxy objects rather than the objects themselves.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.ProxySettings;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ProxyList extends ConvertingList {
  public ProxyList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  // Conversion between public wrappers and internal items
  public Object wrap(Object obj) {
    // A Proxy passes through unchanged; anything else must be a ProxySettings and gets a new Proxy
    // that shares it.
    if (obj instanceof Proxy) {
      return obj;
    }
    else {
      return new Proxy((ProxySettings)obj);
    }
  }

  public Object unwrap(Object obj) {
    if (obj instanceof ProxySettings) {
      return obj;
    }
    else {
      return ((Proxy)obj).settings;
    }
  }

  // Public methods
  public Proxy item(int i) {
    return (Proxy)get(i);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }
  public boolean addAll(int index, Collection c) {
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
        // Elements must be Proxy objects; index advances after each insert to keep order, so [a,
        // b] added at 2 land at 2 and 3.
        add(index++, ((Proxy)itr.next()).clone());
      }
      return changed;
    }
  }
  public int size() {
    return super.size();
  }
}
