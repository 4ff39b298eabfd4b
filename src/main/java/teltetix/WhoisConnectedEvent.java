package teltetix;

import java.util.EventObject;

public class WhoisConnectedEvent extends EventObject {
 
  /**
   * Reports the result of a connection as a numeric code with a text description.
   */
  public WhoisConnectedEvent(Object source) {

    super(source);

  }

  /*
   * This event fires when the client has successfully established a connection.
   */

  public int statusCode = 0;

  /*
   * The status code for the connection result.
   */

  public String description = null;

  /*
   * The description of the result.
   */

}
