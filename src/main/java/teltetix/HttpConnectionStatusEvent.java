/*
 * Event object that fireConnectionStatus fills with the connection event, status code and
 * description before passing it to the listener.
 */
package teltetix;

import java.util.EventObject;

public class HttpConnectionStatusEvent extends EventObject {

  public String connectionEvent = null;
  public int statusCode = 0;
  public String description = null;

  public HttpConnectionStatusEvent(Object source) {
    super(source);
  }
}
