package teltetix;

import java.util.EventObject;

/**
 * Carries one cookie from the server, split into its name/value pair and attribute fields.
 */
public class RssSetCookieEvent extends EventObject {
	/**
	 * All string fields stay null unless the component sets them.
	 */
	public RssSetCookieEvent(Object source) { super(source); }
	/**
	 * Parameter supplying the name in the name/value pair.
	 */
	public String name = null;
	/**
	 * Parameter supplying the value in the name/value pair.
	 */
	public String value = null;
	/**
	 * Parameter supplying the value of the expires= field.
This parameter is in GMT format.
	 */
	public String expires = null;
	/**
	 * Parameter supplying the value of the domain= field.
	 */
	public String domain = null;
	/**
	 * Parameter supplying the value of the path= field.
	 */
	public String path = null;
	/**
	 * Parameter that indicates whether the secure flag was set.
	 */
	public boolean secure = false;
}
