/*
 * Presents native ConfigResult items as MIMEPart objects, with a typed item accessor and bulk
 * inserts that clone each part before adding it. The inserts are refused when the list was made
 * read-only.
 */
package teltetix;

import TalvoLio.ConfigResult;
import TalvoLio.ConvertingList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class MIMEPartList extends ConvertingList {
	public MIMEPartList(List container, boolean readOnly) {
		super(container, readOnly);
	}

	public Object wrap(Object value) {
		return (value instanceof MIMEPart) ? value : new MIMEPart(
				(ConfigResult) value);
	}

	public Object unwrap(Object value) {
		return (value instanceof ConfigResult) ? value
				: ((MIMEPart) value).nativePart;
	}

	public MIMEPart item(int index) {
		return (MIMEPart) get(index);
	}

	public boolean addAll(Collection c) {
		return addAll(size(), c);
	};

	/**
	 * Elements must be MIMEPart objects. Insertion runs at index, index+1 and so on, and the
	 * result is true for any non-empty c.
	 */
	public boolean addAll(int index, Collection c) {
		if (readOnly)
			throw new UnsupportedOperationException(
					"Operation prohibited: list is read-only.");

		boolean modified = false;
		Iterator e = c.iterator();

		if (e.hasNext()) {
			modified = true;
		}

		while (e.hasNext()) {
			add(index++, ((MIMEPart) e.next()).clone());
		}
		return modified;
	}

	public int size() {
		return super.size();
	}
};
