/*
 * Carries one connection status report to listeners: an event label, a numeric code and a
 * description.
 */
package teltetix;

import java.util.EventObject;

public class RshellConnectionStatusEvent extends EventObject {
	public RshellConnectionStatusEvent(Object source) { super(source); }
	public String connectionEvent = null;
	public int statusCode = 0;
	public String description = null;
}
