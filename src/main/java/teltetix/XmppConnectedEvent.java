/*
 * Event reporting a completed connection, with a numeric status code and description.
 */
package teltetix;

import java.util.EventObject;

public class XmppConnectedEvent extends EventObject {

  public int statusCode;
  public String description;

  public XmppConnectedEvent(Object source) {
    super(source);
    statusCode = 0;
    // Both fields start empty until the firer fills them.
    description = null;

  }

}
