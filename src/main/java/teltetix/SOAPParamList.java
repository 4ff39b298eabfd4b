/*
 * Presents a backing list of StringTriple items as SOAPParam wrappers. wrap and unwrap convert
 * between the two types, item casts get's result to SOAPParam, and addAll inserts clones of the
 * caller's parameters.
 */
package teltetix;

import TalvoLio.ConvertingList;
import TalvoLio.StringTriple;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * List view over StringTriple items that gives callers SOAPParam wrappers.
 */
public final class SOAPParamList extends ConvertingList {
	/**
	 * Existing wrappers pass through, so wrappers never nest. Any other value must be a
	 * StringTriple, or the cast throws.
	 */
	public Object wrap(Object left) {
		if (left instanceof SOAPParam) return left;
		return new SOAPParam((StringTriple)left);
	}

	public Object unwrap(Object left) {
		// A raw StringTriple is returned unchanged; any other value must be a SOAPParam.
		if (left instanceof StringTriple) return left;
		return ((SOAPParam)left).param;
	}

	public SOAPParamList(List target, boolean isReadOnly) {
		super(target, isReadOnly);
	}

	public SOAPParam item(int index) {
		return (SOAPParam)get(index);
	}

	public int size() {
		return super.size();
	}

	/**
	 * Delegates to the indexed overload at the end of the list, so the same read-only check and
	 * cloning apply.
	 */
	public boolean addAll(Collection c) {
		return addAll(size(), c);
	}

	/**
	 * Throws before any insertion on a read-only list. Each element of c must be a SOAPParam; its
	 * clone goes in at index, index+1 and so on, keeping c's order. Returns true exactly when c
	 * was non-empty.
	 */
	public boolean addAll(int index, Collection c) {
		if (readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
		}
		boolean modified = false;
		for (Iterator i = c.iterator(); i.hasNext(); index++) {
			modified = true;
			add(index, ((SOAPParam)i.next()).clone());
		}
		return modified;
	}

}
