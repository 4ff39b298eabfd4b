package teltetix;

import java.util.EventObject;

/**
 * Reports a namespace prefix coming into scope and the URI it is bound to.
 */
public class RestStartPrefixMappingEvent extends EventObject {
	public RestStartPrefixMappingEvent(Object source) { super(source); }
	/**
	 * A namespace prefix as a string.
	 */
	public String prefix = null;
	/**
	 * The namespace URI the prefix is mapped to, as a string.
	 */
	public String URI = null;
}
