package teltetix;

import TalvoLio.AtomFeed;
import TalvoLio.ConvertingList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
The AtomChannelList type represents a list of atomchannel objects.
*/
public final class AtomChannelList extends ConvertingList {

  public AtomChannelList(List list, boolean readOnly) {
    super(list, readOnly);
  }

  
  /** Wraps a stored feed object in an AtomChannel. */
  public Object wrap(Object raw) {
    // An item already wrapped is returned unchanged rather than wrapped a second time.
    if (raw instanceof AtomChannel)
      return raw;
    return new AtomChannel((AtomFeed) raw);
  }
  
  /** Returns the feed object behind an AtomChannel. */
  public Object unwrap(Object wrapped) {
    if (wrapped instanceof AtomFeed)
      return wrapped;
    // Any other type fails the cast with a ClassCastException.
    return ((AtomChannel) wrapped).feed;
  }

  /** Retrieves the item at the given index. */
  public AtomChannel item(int index) {
    return (AtomChannel) get(index);
  }

  @Override
  public boolean addAll(Collection c) {
    // Appending is an insert at the current end, so the cloning rule below applies here as well.
    return addAll(size(),c);
  }

  @Override
  public boolean addAll(int index, Collection c) {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean result=false;
    for (Iterator iter=c.iterator(); iter.hasNext(); ) {
      result=true;
      // Each channel is cloned before it is stored; an element that is not an AtomChannel throws,
      // and the earlier items stay inserted.
      add(index++,(Object) ((AtomChannel) iter.next()).clone());
    }
    return result;
  }

  @Override
  public int size() { return super.size(); } 
}
