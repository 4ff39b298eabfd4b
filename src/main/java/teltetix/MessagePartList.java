/*
 * Presents native Session items as MessagePart objects, with a typed item accessor and bulk
 * inserts that clone each part. All inserts are refused on a read-only list.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.Session;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class MessagePartList extends ConvertingList {
	public MessagePartList(List container, boolean readOnly) {
		super(container, readOnly);
	}

	public Object wrap(Object value) {
		return (value instanceof MessagePart) ? value : new MessagePart(
				(Session) value);
	}

	public Object unwrap(Object value) {
		return (value instanceof Session) ? value
				: ((MessagePart) value).nativePart;
	}

	public MessagePart item(int index) {
		return (MessagePart) get(index);
	}

	public boolean addAll(Collection c) {
		return addAll(size(), c);
	};

	/**
	 * Elements must be MessagePart objects; with index 0 and two elements, they land at 0 and 1.
	 * The result is true for any non-empty c.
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
			add(index++, ((MessagePart) e.next()).clone());
		}
		return modified;
	}

	public int size() {
		return super.size();
	}
};
