/*
 * Event that fireStatus fills with the HTTP version, the status code and the description for the
 * status callback.
 */
package teltetix;

import java.util.EventObject;

public class HttpStatusEvent extends EventObject {

  public String HTTPVersion = null;
  public int statusCode = 0;
  public String description = null;

  public HttpStatusEvent(Object source) {
    super(source);
  }
}
