package teltetix;

import java.util.EventObject;

public class WebuploadConnectionStatusEvent extends EventObject {
 
  /**
   * Carries one step of a connection attempt: the phase name, a code and a description.
   */
  public WebuploadConnectionStatusEvent(Object source) {

    super(source);

  }

  /*
   * Reports the status of the connection.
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
