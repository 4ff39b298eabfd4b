/*
 * Presents native StringTriple items as Mailbox objects, with a typed item accessor and bulk
 * inserts that clone each mailbox. The inserts are blocked when the list is read-only.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.StringTriple;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class MailboxList extends ConvertingList {
	public MailboxList(List container, boolean readOnly) {
		super(container, readOnly);
	}

	public Object wrap(Object value) {
		// Already-wrapped values pass through. Native StringTriple items are wrapped without a copy.
		return (value instanceof Mailbox) ? value : new Mailbox((StringTriple) value);
	}

	/**
	 * Native items pass through, and a Mailbox gives back its shared StringTriple.
	 */
	public Object unwrap(Object value) {
		return (value instanceof StringTriple) ? value : ((Mailbox) value).nativeMailbox;
	}

	public Mailbox item(int index) {
		return (Mailbox) get(index);
	}

	public boolean addAll(Collection c) {
		return addAll(size(), c);
	};

	/**
	 * Elements must be Mailbox objects, and each is cloned before it is inserted; three elements
	 * added at index 1 go to 1, 2 and 3. Returns true whenever c has an element.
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
			add(index++, ((Mailbox) e.next()).clone());
		}
		return modified;
	}

	public int size() {
		return super.size();
	}
};
