package TalvoLio;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List view that converts elements on each access: wrap turns a stored element into the one handed
 * out, unwrap turns a given element into the one stored.
 */
public abstract class ConvertingList extends ConvertingCollection implements List
{
  private List list = null;

  public ConvertingList(List source, boolean readOnly)
  {
    super(source, readOnly);
    this.list = source;
  }

  public abstract Object wrap(Object element);

  public abstract Object unwrap(Object element);

  public Object decode(Object element)
  {
    return wrap(element);
  }

  public Object encode(Object element)
  {
    return unwrap(element);
  }

  public Object get(int index)
  {
    return decodeElement(list.get(index));
  }

  public Object set(int index, Object element)
  {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    return decodeElement(list.set(index, encodeElement(element)));
  }

  public void add(int index, Object element)
  {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    list.add(index, encodeElement(element));
  }

  public boolean addAll(int index, Collection collection)
  {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    Iterator iter = collection.iterator();
    while (iter.hasNext()) add(index++, iter.next());
    return !collection.isEmpty();
  }

  public Object remove(int index)
  {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    return decodeElement(list.remove(index));
  }

  public int indexOf(Object element)
  {
    return list.indexOf(encodeElement(element));
  }

  public int lastIndexOf(Object element)
  {
    return list.lastIndexOf(encodeElement(element));
  }

  public ListIterator listIterator()
  {
    return listIterator(0);
  }

  public ListIterator listIterator(int index)
  {
    return new TransformingListIterator(list.listIterator(index), readOnly)
    {
      public Object convert(Object obj)
      {
        return decodeElement(obj);
      }

      public Object convert2(Object obj)
      {
        return encodeElement(obj);
      }
    };
  }

  public List subList(int from, int to)
  {
    final ConvertingList outer = this;
    return new ConvertingList(list.subList(from, to), readOnly)
    {
      public Object wrap(Object element)
      {
        return outer.wrap(element);
      }

      public Object unwrap(Object element)
      {
        return outer.unwrap(element);
      }
    };
  }
}
