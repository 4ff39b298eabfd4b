package TalvoLio;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a map and stores values in encoded form. Keys pass through unchanged.
 */
public abstract class ConvertingMap implements Map {
	private Map wrapped = null;
	/**
	 * Checked by every modifying method of the map and passed on to its entry and values views.
	 */
	private boolean readOnly = false;

	/**
	 * Initializes a new instance of the class wrapping the specified map.
	 * @param basis The <code>Map</code> on which to base this map.
	 * @param readOnly If <code>true</code>, this map will be read only, throwing
	 * <code>UnsupportedOperationException</code> for every modifying operation.
	 */
	public ConvertingMap(Map basis, boolean readOnly) {
		this.wrapped = basis;
		this.readOnly = readOnly;
	}

	/**
	 * Decodes an encoded value for retrieval.
	 * @param encoded The originally inserted value, as passed to {@link #unwrapValue(Object)}.
	 * @return The decoded value.
	 */
	public abstract Object wrapValue(Object encoded);
	/**
	 * Encodes an object for insertion in the map.
	 * @param item A user-inputted value, as passed to {@link #put(Object, Object)}.
	 * @return The encoded value.
	 */
	public abstract Object unwrapValue(Object item);

	/**
	 * Null is passed through without calling the codec, so wrapValue never sees null.
	 */
	public final Object decodeNonNull(Object encoded) {
		return (encoded == null) ? null : wrapValue(encoded);
	}

	/**
	 * Null is stored as null without calling unwrapValue.
	 */
	public final Object encodeNonNull(Object item) {
		return (item == null) ? null : unwrapValue(item);
	}

	/**
	 * Removes all of the mappings from this map (optional operation). 
	 * The map will be empty after this call returns.
	 */
	public void clear() {
		if (readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: map is read-only.");
		}
		wrapped.clear();
	}
	
	/**
	 * Returns true if this map contains a mapping for the specified key. 
	 */
	public boolean containsKey(Object key) {
		// Keys are stored unconverted, so no encoding is needed.
		return wrapped.containsKey(key);
	}


	/**
	 * Returns true if this map maps one or more keys to the specified value. 
	 * @param value the value whose presence in this map is to be tested
	 * @return <tt>true</tt> if this map maps one or more keys to the specified value
	 */
	public boolean containsValue(Object value) {
		// The value is encoded before comparison, so a match needs unwrapValue to give an equal
		// result for equal input.
		return wrapped.containsValue(encodeNonNull(value));
	}
	
	/**
	 * Returns a set view of the mappings contained in this map. 
	 */
	public Set entrySet() {
		// The entry view shares this map's codec and read-only flag.
		return new ConvertingMapEntries(this, wrapped.entrySet(), readOnly);
	}
	
	/**
	 * Returns the value to which this map maps the specified key. 
	 */
	public Object get(Object key) {
		// A missing key and a stored null both yield null.
		return decodeNonNull(wrapped.get(key));
	}

	/**
	 * Returns true if this map contains no key-value mappings. 
	 */
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}
	
	/**
	 * Returns a set view of the keys contained in this map. 
	 */
	public Set keySet() {
		// When writable, removing a key through this view acts on the wrapped map directly.
		return readOnly ? java.util.Collections.unmodifiableSet(wrapped.keySet()) : wrapped.keySet();
	}

	/**
	 * Associates the specified value with the specified key in this map (optional operation). 
	 */
	public Object put(Object key, Object item) {
		if (readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: map is read-only.");
		}
		// Returns the previous value decoded, or null if there was none.
		return decodeNonNull(wrapped.put(key, encodeNonNull(item)));
	}

	/**
	 * Copies all of the mappings from the specified map to this map (optional operation). 
	 */
	public void putAll(Map t) {
		if (readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: map is read-only.");
		}
		// Each value goes through put so that it is encoded.
		for (Object key : t.keySet()) {
			// A null t throws before anything is written. Otherwise each key is put in the order
			// t's key set gives.
			put(key, t.get(key));
		}
	}
	/**
	 * Removes the mapping for this key from this map if it is present (optional operation). 
	 */
	public Object remove(Object key) {
		if (readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: map is read-only.");
		}
		// Returns the removed value decoded.
		return decodeNonNull(wrapped.remove(key));
	}
	
	/**
	 * Returns the number of key-value mappings in this map. 
	 */
	public int size() {
		return wrapped.size();
	}
	
	/**
	 * Returns a collection view of the values contained in this map. 
	 */
	public Collection values() {
		// This view decodes with wrapValue directly, so a stored null reaches wrapValue, unlike
		// get.
		return new ConvertingMapValues(this, wrapped.values(), readOnly);
	}
}
