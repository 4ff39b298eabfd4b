package teltetix;

import java.util.EventObject;

public class WhoisConnectionStatusEvent extends EventObject {
 
  public WhoisConnectionStatusEvent(Object source) {

    // Carries one step of a connection attempt: the phase, a code and a description.
    super(source);

  }

  /*
   * This event is fired while a connection attempt is in progress, to inform the user of the status of the connection.
   * 
   */

  public String connectionEvent = null;

  /*
   * The phase of the connection.
   */

  public int statusCode = 0;

  /*
   * The status code for the connection.
   */

  public String description = null;

  /*
   * The description of the StatusCode.
   */

}
