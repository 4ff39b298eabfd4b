/*
 * Presents native recipient records as MessageRecipient objects, with a typed item accessor and
 * bulk inserts that clone each recipient. The inserts are blocked on a read-only list.
 */
package teltetix;

import TalvoLio.ConvertingList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class MessageRecipientList extends ConvertingList {
	public MessageRecipientList(List container, boolean readOnly) {
		super(container, readOnly);
	}

	public Object wrap(Object value) {
		return (value instanceof MessageRecipient) ? value
				: new MessageRecipient((TalvoLio.MessageRecipient) value);
	}

	/**
	 * Native records pass through, and wrappers give back their shared native record.
	 */
	public Object unwrap(Object value) {
		return (value instanceof TalvoLio.MessageRecipient) ? value
				: ((MessageRecipient) value).nativeRecipient;
	}

	public MessageRecipient item(int index) {
		return (MessageRecipient) get(index);
	}

	public boolean addAll(Collection c) {
		return addAll(size(), c);
	};

	/**
	 * Elements must be MessageRecipient objects. Clones go in at index, index+1 and so on, and the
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
			add(index++, ((MessageRecipient) e.next()).clone());
		}
		return modified;
	}

	public int size() {
		return super.size();
	}
};
