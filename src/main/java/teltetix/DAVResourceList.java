package teltetix;

import TalvoLio.SixFieldRecord;
import TalvoLio.ConvertingList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** The DAVResourceList is a collection of DAVResource types. */
public final class DAVResourceList extends ConvertingList {
    /**
     * When readOnly is true, addAll throws instead of changing the list.
     */
    public DAVResourceList(List d, boolean readOnly) {
        super(d, readOnly);
    }

    /**
     * Objects that are already wrapped pass through. Anything else must be a SixFieldRecord.
     */
    public Object wrap(Object o) {
        if (o instanceof DAVResource)
            return o;
        return new DAVResource((SixFieldRecord) o);
    }

    /**
     * Always stores the raw SixFieldRecord in the backing list.
     */
    public Object unwrap(Object o) {
        if (o instanceof SixFieldRecord)
            return o;
        return ((DAVResource) o).resource;
    }

    public DAVResource item(int iIndex) {
        return (DAVResource) get(iIndex);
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
            add(index++, ((DAVResource) iter.next()).clone());

        return retval;
    }

    public int size() {
        return super.size();
    }
}
