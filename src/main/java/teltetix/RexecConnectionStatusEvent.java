/*
 * Carries one connection status report to listeners: an event label, a numeric code and a
 * description.
 */
package teltetix;

import java.util.EventObject;

public class RexecConnectionStatusEvent extends EventObject {
	public RexecConnectionStatusEvent(Object source) { super(source); }
	public String connectionEvent = null;
	public int statusCode = 0;
	public String description = null;
}
