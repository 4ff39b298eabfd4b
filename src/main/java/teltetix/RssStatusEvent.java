package teltetix;

import java.util.EventObject;

/**
 * Holds the HTTP status line of a response, split into version, code and reason phrase.
 */
public class RssStatusEvent extends EventObject {
	/**
	 * statusCode starts at 0, which is not a valid HTTP status, until it is set.
	 */
	public RssStatusEvent(Object source) { super(source); }
	/**
	 * Parameter that indicates the version of HTTP currently being used in the server.
	 */
	public String HTTPVersion = null;
	/**
	 * Parameter that indicates the &lt;i&gt;status-code&lt;/i&gt; parameter of an HTTP response.
	 */
	public int statusCode = 0;
	/**
	 * Parameter that indicates the &lt;i&gt;reason-phrase&lt;/i&gt; parameter of an HTTP response.
	 */
	public String description = null;
}
