package teltetix;

import java.util.EventObject;

/**
 * Carries an error code and message; errorCode stays 0 until it is set.
 */
public class RssErrorEvent extends EventObject {
	public RssErrorEvent(Object source) { super(source); }
	/**
	 * An integer &lt;i&gt;value&lt;/i&gt; indicating the error code returned by the server.
	 */
	public int errorCode = 0;
	/**
	 * Parameter that indicates the error message returned from the server.
	 */
	public String description = null;
}
