package teltetix;

import TalvoLio.DnsRecordEntry;
import TalvoLio.ConvertingList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** The DNSRecordList is a collection of DNSRecord types. */
public final class DNSRecordList extends ConvertingList {
    /**
     * When readOnly is true, addAll throws instead of changing the list.
     */
    public DNSRecordList(List d, boolean readOnly) {
        super(d, readOnly);
    }

    /**
     * Objects that are already wrapped pass through. Anything else must be a DnsRecordEntry.
     */
    public Object wrap(Object o) {
        if (o instanceof DNSRecord)
            return o;
        return new DNSRecord((DnsRecordEntry) o);
    }

    /**
     * Always stores the raw entry in the backing list.
     */
    public Object unwrap(Object o) {
        if (o instanceof DnsRecordEntry)
            return o;
        return ((DNSRecord) o).record;
    }

    public DNSRecord item(int iIndex) {
        return (DNSRecord) get(iIndex);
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
            add(index++, ((DNSRecord) iter.next()).clone());

        return retval;
    }

    public int size() {
        return super.size();
    }
}
