package teltetix;

import java.util.EventObject;

/**
 * Reports one response header line as a field name and value pair.
 */
public class RssHeaderEvent extends EventObject {
	public RssHeaderEvent(Object source) { super(source); }
	/**
	 * Parameter supplying the name of the field in a header line (i.e. &quot;Content-Length&quot;).
	 */
	public String field = null;
	/**
	 * Parameter supplying the value of the field in a header line.
	 */
	public String value = null;
}
