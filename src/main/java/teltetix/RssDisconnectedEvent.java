/*
 * Carries the status code and description reported when a connection closes.
 */
package teltetix;

import java.util.EventObject;

public class RssDisconnectedEvent extends EventObject {
	public RssDisconnectedEvent(Object source) { super(source); }
	public int statusCode = 0;
	public String description = null;
}
