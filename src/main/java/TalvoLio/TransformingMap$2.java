package TalvoLio;

import java.util.Collection;

/**
 * Values view of a TransformingMap that decodes and encodes through the owning map.
 */
public class TransformingMap$2 extends ConvertingCollection {
	public TransformingMap$2(TransformingMap tm, Collection c, boolean readOnly){
		super(c, readOnly);
		this.tm = tm;
	}
	public Object decodeValue(Object encoded) {
		return tm.decodeValue(encoded);
	}
	public Object encodeValue(Object item) {
		return tm.encodeValue(item);
	}
	
	private final TransformingMap tm;
}
