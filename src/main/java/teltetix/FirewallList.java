/*
 * Adds Firewall-typed access to a ConvertingList: item casts get's result to Firewall, and addAll
 * inserts cloned Firewall objects instead of the originals.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.FirewallSettings;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * List that holds FirewallSettings items but hands out Firewall wrappers.
 */
public final class FirewallList extends ConvertingList {
  public FirewallList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  /**
   * A Firewall is returned unchanged; anything else is cast to FirewallSettings and wrapped, so
   * other types throw ClassCastException.
   */
  public Object wrap(Object item) {
    if (item instanceof Firewall) {
      return item;
    } else {
      return new Firewall((FirewallSettings) item);
    }
  }

  public Object unwrap(Object item) {
    if (item instanceof FirewallSettings) {
      return item;
    } else {
      return ((Firewall) item).delegate;
    }
  }

  public Firewall item(int index) {
    return (Firewall) get(index);
  }

  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  /**
   * Read-only lists reject the call up front. Each Firewall is cloned and inserted at index,
   * index+1 and so on, keeping input order; true means c was non-empty.
   */
  public boolean addAll(int index, Collection c) {
    if (readOnly) {
      throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    }

    boolean result = false;
    for (Iterator it = c.iterator(); it.hasNext(); ) {
      result = true;
      add(index++, ((Firewall) it.next()).clone());
    }
    return result;
  }

  public int size() {
    return super.size();
  }
}
