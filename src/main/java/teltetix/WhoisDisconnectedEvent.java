package teltetix;

import java.util.EventObject;

public class WhoisDisconnectedEvent extends EventObject {
 
  /**
   * Reports the result of a disconnection as a numeric code with a text description.
   */
  public WhoisDisconnectedEvent(Object source) {

    super(source);

  }

  /*
   * This event fires when the client has terminated the connection.
   */

  public int statusCode = 0;

  /*
   * The status code for the disconnection.
   */

  public String description = null;

  /*
   * The description of the StatusCode.
   */

}
