/*
 * Presents native ParsedRecord items as MessageInfo objects, with a typed item accessor and bulk
 * inserts that clone each element. The inserts are refused when the list is read-only.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.ParsedRecord;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class MessageInfoList extends ConvertingList {
	public MessageInfoList(List container, boolean readOnly) {
		super(container, readOnly);
	}

	public Object wrap(Object value) {
		return (value instanceof MessageInfo) ? value : new MessageInfo(
				(ParsedRecord) value);
	}

	public Object unwrap(Object value) {
		return (value instanceof ParsedRecord) ? value
				: ((MessageInfo) value).nativeInfo;
	}

	public MessageInfo item(int index) {
		return (MessageInfo) get(index);
	}

	public boolean addAll(Collection c) {
		return addAll(size(), c);
	};

	/**
	 * Each element of c must be a MessageInfo. Clones go in at consecutive positions from index,
	 * keeping c's order, and the result is true for any non-empty c.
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
			add(index++, ((MessageInfo) e.next()).clone());
		}
		return modified;
	}

	public int size() {
		return super.size();
	}
};
