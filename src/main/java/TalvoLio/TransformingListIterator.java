package TalvoLio;

public abstract class TransformingListIterator extends TransformingIterator implements java.util.ListIterator
{
  public abstract Object convert2(Object itemToConvert);

  public final Object convertNullable2(Object item2)
  {
    if (item2 == null)
      return null;

    return convert2(item2);
  }

  public TransformingListIterator(java.util.ListIterator iter, boolean readOnly)
  {
    super(iter, readOnly);
    listIterator = iter;
  }

  public void add(Object arg0)
  {
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");

    // convert parameter, then insert item
    listIterator.add(convertNullable2(arg0));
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

  public void set(Object arg0)
  {
    if (readOnly)
      throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");

    // convert and assign replacement item
    listIterator.set(convertNullable2(arg0));
  }

  private java.util.ListIterator listIterator = null;
}
