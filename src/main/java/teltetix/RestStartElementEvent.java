package teltetix;

import java.util.EventObject;

/**
 * Raised at the start of each parsed element, carrying its namespace, local and qualified names.
 */
public class RestStartElementEvent extends EventObject {
	/**
	 * isEmpty stays false unless the component sets it for an empty element.
	 */
	public RestStartElementEvent(Object source) { super(source); }
	/**
	 * The namespace name of the element.
	 */
	public String namespace = null;
	/**
	 * The local name of the element.
	 */
	public String element = null;
	/**
	 * The qualified XML name of the element.
	 */
	public String QName = null;
	/**
	 * Indicates whether this element is an empty element.
	 */
	public boolean isEmpty = false;
}
