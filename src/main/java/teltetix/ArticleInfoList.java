package teltetix;

import TalvoLio.ArticleData;
import TalvoLio.ConvertingList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
The ArticleInfoList type represents a list of articleinfo objects.
*/
public final class ArticleInfoList extends ConvertingList {

  
  /**
   * The base list holds the raw data objects; the wrapping happens as items are read and written.
   */
  public ArticleInfoList(List base, boolean readOnly) {
    super(base,readOnly);
  }
  
  /** Wraps a stored data object in an ArticleInfo. */
  public Object wrap(Object raw) {
    // An item already wrapped is returned unchanged rather than wrapped a second time.
    if (raw instanceof ArticleInfo)
      return raw;
    return new ArticleInfo((ArticleData) raw);
  }
  
  /** Returns the data object behind an ArticleInfo. */
  public Object unwrap(Object wrapped) {
    if (wrapped instanceof ArticleData)
      return wrapped;
    // Any other type fails the cast with a ClassCastException.
    return ((ArticleInfo) wrapped).data;
  }

  /** Retrieves the item at the given index. */
  public ArticleInfo item(int index) {
    return (ArticleInfo) get(index);
  }

  @Override
  public boolean addAll(Collection c) {
    // Appending is an insert at the current end, so both overloads share the clone-and-insert
    // logic.
    return addAll(size(),c);
  }

  @Override
  public boolean addAll(int index, Collection c) {
    // The check runs before the loop, so a read-only list is left unchanged.
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean result=false;
    for (Iterator iter=c.iterator(); iter.hasNext(); ) {
      result=true;
      // Each item is cloned before it is stored, so later changes to the caller's objects do not
      // reach the list. Every element must be an ArticleInfo, or the cast throws partway and the
      // earlier items stay inserted.
      add(index++,(Object) ((ArticleInfo) iter.next()).clone());
    }
    return result;
  }

  @Override
  public int size() { return super.size(); } 
}
