package TalvoLio;

import java.util.Collection;

/**
 * Values view of a ConvertingMap that decodes and encodes through the owning map.
 */
public class ConvertingMapValues extends ConvertingCollection {
	public ConvertingMapValues(ConvertingMap tm, Collection c, boolean readOnly){
		super(c, readOnly);
		this.tm = tm;
	}
	public Object decode(Object encoded) {
		// Null is not filtered here; it goes to wrapValue as it is.
		return tm.wrapValue(encoded);
	}
	public Object encode(Object item) {
		return tm.unwrapValue(item);
	}
	
	private final ConvertingMap tm;
}
