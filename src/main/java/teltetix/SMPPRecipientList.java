/*
 * Presents a backing list of MessageRecipient items as SMPPRecipient wrappers. wrap turns a stored
 * MessageRecipient into a wrapper and unwrap reduces a wrapper to its MessageRecipient. item casts
 * what get returns to the wrapper type. addAll inserts clones of the caller's recipients rather
 * than the objects passed in.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.MessageRecipient;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * List view over MessageRecipient items that gives callers SMPPRecipient wrappers.
 */
public final class SMPPRecipientList extends ConvertingList {
	/**
	 * A value that is already a wrapper passes through unchanged, so wrappers never nest. Any
	 * other value must be a MessageRecipient, or the cast throws ClassCastException.
	 */
	public Object wrap(Object left) {
		if (left instanceof SMPPRecipient) return left;
		return new SMPPRecipient((MessageRecipient)left);
	}

	/**
	 * Stores the wrapped MessageRecipient, never the wrapper itself.
	 */
	public Object unwrap(Object left) {
		// A raw MessageRecipient is returned as is; any other value must be an SMPPRecipient.
		if (left instanceof MessageRecipient) return left;
		return ((SMPPRecipient)left).recipient;
	}

	public SMPPRecipientList(List target, boolean isReadOnly) {
		super(target, isReadOnly);
	}

	public SMPPRecipient item(int index) {
		return (SMPPRecipient)get(index);
	}

	public int size() {
		return super.size();
	}

	/**
	 * Appends by delegating to the indexed overload at size(), so the read-only check and cloning
	 * apply here too.
	 */
	public boolean addAll(Collection c) {
		return addAll(size(), c);
	}

	/**
	 * Throws before inserting anything if the list is read-only. Each element of c must be an
	 * SMPPRecipient, and its clone is inserted at consecutive positions, keeping c's order: two
	 * items added at index 1 land at 1 and 2. Returns false only when c is empty.
	 */
	public boolean addAll(int index, Collection c) {
		if (readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		}
		boolean modified = false;
		for (Iterator i = c.iterator(); i.hasNext(); index++) {
			modified = true;
			add(index, ((SMPPRecipient)i.next()).clone());
		}
		return modified;
	}

}
