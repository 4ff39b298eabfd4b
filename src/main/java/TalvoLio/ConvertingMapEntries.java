package TalvoLio;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Entry-set view of a ConvertingMap: each entry is handed out with its value decoded, and encoded
 * through the owning map on the way back.
 */
public class ConvertingMapEntries extends ConvertingSet {
	public ConvertingMapEntries(ConvertingMap tm, Set set, boolean readOnly){
		super(set, readOnly);
		this.tm = tm;
	}
	
	public Object decode(Object encoded) {
		Map.Entry e = (Map.Entry) encoded;
		// A new entry is handed out each time, so setValue on it changes only that copy, not the
		// map.
		return new AbstractMap.SimpleEntry(e.getKey(), tm.decodeNonNull(e.getValue()));
	}
	public Object encode(Object item) {
		Map.Entry e = (Map.Entry) item;
		// The value is encoded so the entry can be compared with the stored ones.
		return new AbstractMap.SimpleEntry(e.getKey(), tm.encodeNonNull(e.getValue()));
	}

	private final ConvertingMap tm;
	
}
