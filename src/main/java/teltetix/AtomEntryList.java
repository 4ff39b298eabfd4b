package teltetix;

import TalvoLio.AtomEntryData;
import TalvoLio.ConvertingList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
The AtomEntryList type represents a list of atomentry objects.
*/
public final class AtomEntryList extends ConvertingList {

  
  /**
   * The base list holds the raw entry data objects; the wrapping happens as items are read and
   * written.
   */
  public AtomEntryList(List base, boolean readOnly) {
    super(base,readOnly);
  }
  
  /** Wraps a stored entry data object in an AtomEntry. */
  public Object wrap(Object raw) {
    if (raw instanceof AtomEntry)
      return raw;
    // Any other non-AtomEntry value fails the cast with a ClassCastException.
    return new AtomEntry((AtomEntryData) raw);
  }
  
  /** Returns the entry data object behind an AtomEntry. */
  public Object unwrap(Object wrapped) {
    if (wrapped instanceof AtomEntryData)
      return wrapped;
    return ((AtomEntry) wrapped).entry;
  }

  /** Retrieves the item at the given index. */
  public AtomEntry item(int index) {
    return (AtomEntry) get(index);
  }

  @Override
  public boolean addAll(Collection c) {
    // Appending is an insert at the current end, so both overloads share the clone-and-insert
    // logic.
    return addAll(size(),c);
  }

  @Override
  public boolean addAll(int index, Collection c) {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean result=false;
    for (Iterator iter=c.iterator(); iter.hasNext(); ) {
      result=true;
      // Each entry is cloned before it is stored. An element that is not an AtomEntry throws
      // partway through, and the earlier items stay inserted.
      add(index++,(Object) ((AtomEntry) iter.next()).clone());
    }
    return result;
  }

  @Override
  public int size() { return super.size(); } 
}
