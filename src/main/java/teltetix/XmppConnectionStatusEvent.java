/*
 * Event reporting a connection status change: an event name plus status code and description.
 */
package teltetix;

import java.util.EventObject;

public class XmppConnectionStatusEvent extends EventObject {

  public String connectionEvent;
  public int statusCode;
  public String description;

  public XmppConnectionStatusEvent(Object source) {
    super(source);
    connectionEvent = null;
    statusCode = 0;
    // All fields stay at null or 0 until the firer assigns them.
    description = null;

  }

}
