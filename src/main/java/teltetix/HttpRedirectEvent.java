/*
 * Event passed to the redirect callback. fireRedirect sets accept from its caller's value and
 * reads it back after the listener returns.
 */
package teltetix;

import java.util.EventObject;

public class HttpRedirectEvent extends EventObject {

  public String location = null;
  public boolean accept = false;

  public HttpRedirectEvent(Object source) {
    super(source);
  }
}
