package TalvoLio;

import java.util.Collection;
import java.util.Iterator;

/**
 *  ConvertingCollection class.
 *  Abstract collection view that converts elements to and from the collection passed in the constructor.
 *
 */
public abstract class ConvertingCollection implements java.util.Collection
{
  /**
   * Backing store. Every operation goes through here, and elements are kept in their encoded form.
   */
  private Collection collection = null;
  public boolean readOnly = false;

  public ConvertingCollection(Collection source, boolean readOnly)
  {
    this.collection = source;
    this.readOnly = readOnly;
  }

  /**
   *  Converts the element from the source collection into elements in the current collection.
   *
   * @param element The element to decode.
   * @return The decoded element.
   */
  public abstract Object decode(Object element);
  /**
   *  Converts the element to the source collection.
   *
   * @param element The element to encode.
   * @return The encoded element.
   */
  public abstract Object encode(Object element);

  /**
   * Null passes through unchanged in both directions, so decode and encode are never called with
   * null.
   */
  public final Object decodeElement(Object element)
  {
    return element == null? null: decode(element);
  }

  public final Object encodeElement(Object element)
  {
    return element == null? null: encode(element);
  }

  //Collection implementation

  /**
   *  Adds a new element into the collection.
   *
   * @param element The element to add.
   * @return true if the element was successfully added. Otherwise, false.
   */
  public boolean add(Object element)
  {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    return collection.add(encodeElement(element));
  }

  /**
   *  Adds all elements contained in collection to the current collection. This method is not yet implemented.
   *
   * @param collection The collection whose elements should be added to the current collection.
   * @return Never returns; always throws.
   */
  public boolean addAll(Collection collection)
  {
    throw new XmlException(
      702,"AddAll is not yet implemented.");
  }

  /**
   *  Clears all the elements in the collection.
   */
  public void clear()
  {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    collection.clear();
  }

  /**
   *  Determines if a specified object is present in the collection.
   *
   * @param element The object to look up in the collection.
   * @return True if the object is present inside the collection. False otherwise.
   */
  public boolean contains(Object element)
  {
    // The lookup is done on the encoded value, so encode must give a value equal to the stored one
    // for a match to be found.
    return collection.contains(encodeElement(element));
  }

  /**
   *  Checks for existence of all the elements in collection.
   *
   * @param collection The collection of elements to search for.
   * @return True if the entire collection of elements is present inside the current collection. False otherwise.
   */
  public boolean containsAll(Collection collection)
  {
    // Stops at the first missing element. An empty argument returns true.
    Iterator iter = collection.iterator();
    while(iter.hasNext())
      if (!contains(iter.next())) return false;
    return true;
  }

  /**
   *  Determines whether the collection is empty.
   *
   * @return True if the collection is empty. False otherwise.
   */
  public boolean isEmpty()
  {
    return collection.isEmpty();
  }

  public Iterator iterator()
  {
    return new TransformingIterator(collection.iterator(), readOnly)
    {
      public Object convert(Object obj)
      {
        return decodeElement(obj);
      }
    };
  }

  /**
   *  Removes an element from the collection.
   *
   * @param element The element to remove
   * @return True if the element was successfully removed, false otherwise.
   */

  public boolean remove(Object element)
  {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    return collection.remove(encodeElement(element));
  }

  /**
   *  Removes all the elements contained in the specified collection.
   *
   * @param collection The collection contained elements to remove.
   * @return True if any element was removed, false otherwise.
   */
  public boolean removeAll(Collection collection)
  {
    // The read-only check comes before the loop, so an empty argument still throws on a read-only
    // view.
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean modified = false;
    Iterator iter = collection.iterator();
    while(iter.hasNext())
      if (remove(iter.next())) modified = true;
    return modified;
  }

  /**
   *  Retains only the elements in the current collection that are contained in the specified collection
   *
   * @param collection The collection specifying elements to retain.
   * @return True if any element was removed, false otherwise.
   */
  public boolean retainAll(Collection collection)
  {
    if (readOnly) throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
    boolean modified = false;
    // This walks the decoded view and tests each decoded element against the argument. A miss is
    // deleted through the iterator, so the walk over the backing collection stays valid.
    Iterator iter = this.iterator();
    while(iter.hasNext())
    {
      Object element =iter.next();
      if (!collection.contains(element)){
        iter.remove();
        modified=true;
      }
    }
    return modified;
  }

  /**
   *  Returns the number of elements in the collection.
   *
   * @return Returns the number of elements in the collection.
   */
  public int size()
  {
    return collection.size();
  }

  /**
   *  Returns an array consisting of all elements in the collection.
   *
   * @return Returns the array consisting of all elements in the collection.
   */
  public Object[] toArray()
  {
    return toArray(new Object[size()]);
  }
/**
 *  Copies the elements in the collection into the specified array.
 *
 * @param array The specified array to copy elements into.
 * @return Returns the supplied array, or a new array if the supplied one is too small.
 */
  public Object[] toArray(Object[] array)
  {
    // A replacement array has the runtime type of the too-small supplied one.
    if (array.length < size()) array = (Object[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), size());

    Iterator iter = iterator();
    int i = 0;
    while(iter.hasNext())
    {
      array[i++] = iter.next();
    }
    // When the array is longer than the contents, the slot right after the last element is set to
    // null, as the Collection contract asks.
    if (array.length > size()) array[size()] = null;
    return array;
  }
}
