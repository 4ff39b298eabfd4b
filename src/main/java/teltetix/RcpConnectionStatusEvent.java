/*
 * Reports a connection event name with its status code and description; these stay null, 0 and
 * null until the sender fills them.
 */
package teltetix;

import java.util.EventObject;

public class RcpConnectionStatusEvent extends EventObject {
  // Methods
  public RcpConnectionStatusEvent(Object source) {
    super(source);
  }

  // Fields
  public String connectionEvent;
  public int statusCode;
  public String description;

  {
    connectionEvent = null;
    statusCode = 0;
    description = null;
  }
}
