/*
 * Event reporting a disconnection, with a numeric status code and description.
 */
package teltetix;

import java.util.EventObject;

public class XmppDisconnectedEvent extends EventObject {

  public int statusCode;
  public String description;

  public XmppDisconnectedEvent(Object source) {
    super(source);
    statusCode = 0;
    // Fields start at 0 and null until the firer sets them.
    description = null;

  }

}
