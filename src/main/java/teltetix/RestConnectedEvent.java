/*
 * Reports a connection with a status code and description, which default to 0 and null.
 */
package teltetix;

import java.util.EventObject;

public class RestConnectedEvent extends EventObject {
  // Methods
  public RestConnectedEvent(Object source) {
    super(source);
  }

  // Fields
  public int statusCode;
  public String description;

  {
    statusCode = 0;
    description = null;
  }
}
