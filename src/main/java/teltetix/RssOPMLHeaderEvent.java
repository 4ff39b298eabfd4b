package teltetix;

import java.util.EventObject;

/**
 * Reports one field from the OPML head section, as a name and value.
 */
public class RssOPMLHeaderEvent extends EventObject {
	public RssOPMLHeaderEvent(Object source) { super(source); }
	/**
	 * Parameter containing the name of the current header field that the component is reporting.
	 */
	public String field = null;
	/**
	 * Parameter containing the value of the current header field that the component is reporting.
	 */
	public String value = null;
}
