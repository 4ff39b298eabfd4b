package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.ImageItem;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A list of HTMLImage objects.
 */
public final class HTMLImageList extends ConvertingList {

    /**
     * Initializes a list.
     * 
     * @param backing The original list
     * @param readOnly True to make it read-only, False otherwise.
     */
    public HTMLImageList(List backing, boolean readOnly) {

        super(backing, readOnly);
    }

    
    /** {@inheritDoc} */
    @Override
    public Object wrap(Object obj) {
        // Items that are already wrapped pass through unchanged, so wrapping twice never nests
        // wrappers.
        if (obj instanceof HTMLImage)
            return obj;
        return new HTMLImage((ImageItem)obj);
    }

    /** {@inheritDoc} */
    @Override
    public Object unwrap(Object obj) {
        // Raw items pass through, so both wrapped and raw objects can be stored in the list.
        if (obj instanceof ImageItem)
            return obj;
        return ((HTMLImage)obj).image;
    }

    /**
     * Returns the HTMLImage at the given index.
     * 
     * @param index Index of the item in the list.
     */
    public HTMLImage item(int index) {
        return (HTMLImage)get(index);
    }

    /**
     * Appends all elements in the Collection to this List.
     * 
     * @param c Collection to take the elements from.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(Collection c) {
        // Appending is inserting at the current end.
        return addAll(size(), c);
    }

    /**
     * Inserts all elements in the Collection into this List, starting at the
     * given index.
     * 
     * @param index Index to insert at.
     * @param c Collection to take the elements from.
     * @return True if the list changed consequently.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(int index, Collection c) {
        // A read-only list rejects the call before anything is added, so it is never left half
        // changed.
        if (readOnly)
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        boolean result = false;
        for (Iterator i = c.iterator(); i.hasNext();) {
            // The result is true only when the collection had at least one element; an empty
            // collection leaves the list untouched.
            if (!result)
                result = true;
            // Each element must be an HTMLImage or a ClassCastException stops the loop partway. A
            // copy is stored, so later edits to the caller's objects do not reach the list.
            // Raising the index keeps the source order.
            add(index++, ((HTMLImage)i.next()).clone());
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
        return super.size();
    }
}
