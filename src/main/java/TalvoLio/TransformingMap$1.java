package TalvoLio;

import java.util.Set;

/**
 * Entry-set view of a TransformingMap that decodes and encodes through the owning map.
 */
public class TransformingMap$1 extends ConvertingSet {
	public TransformingMap$1(TransformingMap tm, Set set, boolean readOnly){
		super(set, readOnly);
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
