package teltetix;

import java.util.EventObject;

public class WebformStatusEvent extends EventObject {
 
  /**
   * The status line is split into its version, numeric code and message.
   */
  public WebformStatusEvent(Object source) {

    super(source);

  }

  /*
   * Fired when the server returns a status line.
   */

  public String HTTPVersion = null;

  /*
   * The version of the HTTP protocol.
   */

  public int statusCode = 0;

  /*
   * The status code associated with the status message.
   */

  public String description = null;

  /*
   * The status message.
   */

}
