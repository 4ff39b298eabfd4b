package teltetix;

import java.util.EventObject;

/**
 * Carries one step of a connection attempt: the phase name, a code and a description.
 */
public class WebformConnectionStatusEvent extends EventObject {
 
  public WebformConnectionStatusEvent(Object source) {

    super(source);

  }

  /*
   * This event is fired while a connection attempt is in progress to inform the user of the status of the connection.
   */

  public String connectionEvent = null;

  /*
   * The connection status message.
   */

  public int statusCode = 0;

  /*
   * A status code associated with the status message.
   */

  public String description = null;

  /*
   * A description of the connection status.
   */

}
