/*
 * Wraps an Iterator and passes each item from next through the subclass convert method. Null items
 * bypass convert and are returned as null. remove delegates to the wrapped iterator unless
 * readOnly is set, in which case it throws UnsupportedOperationException.
 */
package TalvoLio;

public abstract class TransformingIterator implements java.util.Iterator
{
  public abstract Object convert(Object itemToConvert);

  public final Object convertNullable(Object item)
  {
    if (item == null)
      return null;
    return convert(item);
  }

  public TransformingIterator(java.util.Iterator iter, boolean readOnly)
  {
    iterator = iter;
    this.readOnly = readOnly;
  }

  public boolean hasNext()
  {
    return iterator.hasNext();
  }

  public Object next()
  {
    return convertNullable(iterator.next());
  }

  public void remove()
  {
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");

    iterator.remove();
  }

  private java.util.Iterator iterator = null;
  public boolean readOnly = false;
}
