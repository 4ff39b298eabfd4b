package teltetix;

import TalvoLio.DavProperty;
import TalvoLio.ConvertingList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** The DAVPropertyList is a collection of DAVProperty types. */
public final class DAVPropertyList extends ConvertingList {
    /**
     * When readOnly is true, addAll throws instead of changing the list.
     */
    public DAVPropertyList(List d, boolean readOnly) {
        super(d, readOnly);
    }

    /**
     * Lets raw entries in the backing list be handed out as DAVProperty objects. Objects that are
     * already wrapped pass through unchanged.
     */
    public Object wrap(Object o) {
        if (o instanceof DAVProperty)
            return o;
        return new DAVProperty((DavProperty) o);
    }

    /**
     * Always stores the raw entry in the backing list.
     */
    public Object unwrap(Object o) {
        if (o instanceof DavProperty)
            return o;
        return ((DAVProperty) o).property;
    }

    public DAVProperty item(int iIndex) {
        return (DAVProperty) get(iIndex);
    }

    /**
     * Adds all the elements of the given collection to the end of this ordered set.
     * @see #addAll(int index, Collection collection)
     */
    public boolean addAll(Collection collection) {
        return addAll(size(), collection);
    }

    /** Adds a clone of each element in the given collection at the index specified. */
    public boolean addAll(int index, Collection collection) {
        boolean retval = false;

        if (readOnly)
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");

        Iterator iter = collection.iterator();
        if (iter.hasNext())
            retval = true;
        while (iter.hasNext())
            add(index++, ((DAVProperty) iter.next()).clone());

        return retval;
    }

    public int size() {
        return super.size();
    }
}
