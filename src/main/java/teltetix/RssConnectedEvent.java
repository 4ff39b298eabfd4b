/*
 * Carries the status code and description reported for a connection.
 */
package teltetix;

import java.util.EventObject;

public class RssConnectedEvent extends EventObject {
	public RssConnectedEvent(Object source) { super(source); }
	public int statusCode = 0;
	public String description = null;
}
