/*
 * Adds ListIterator support to TransformingIterator. previous converts with convert, like next.
 * add and set convert incoming items with convert2 before storing them. readOnly blocks add and
 * set as well as remove.
 */
package TalvoLio;

public abstract class TransformingListIterator extends TransformingIterator implements java.util.ListIterator
{
  public abstract Object convert2(Object itemToConvert);

  public final Object convertNullable2(Object item)
  {
    if (item == null)
      return null;

    return convert2(item);
  }

  public TransformingListIterator(java.util.ListIterator iter, boolean readOnly)
  {
    super(iter, readOnly);
    // This is the same object handed to super, so next and previous move a single cursor.
    listIterator = iter;
  }

  public void add(Object item)
  {
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");

    // convert parameter, then insert item
    listIterator.add(convertNullable2(item));
  }

  public boolean hasPrevious()
  {
    return listIterator.hasPrevious();
  }

  public int nextIndex()
  {
    return listIterator.nextIndex();
  }

  public Object previous()
  {
    return convertNullable(listIterator.previous());
  }

  public int previousIndex()
  {
    return listIterator.previousIndex();
  }

  public void set(Object item)
  {
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");

    // convert and assign replacement item
    listIterator.set(convertNullable2(item));
  }

  private java.util.ListIterator listIterator = null;
}
