package teltetix;

import java.util.EventObject;

/**
This event is fired when a redirection message is received from the server.

*/
public class AtomRedirectEvent extends EventObject {

  /**
  The location where the URL should be redirected.
  */
  public String location=null;
  /**
  Indicates whether or not the client should redirect to the new URL.
  */
  public boolean accept=false;


  /**
   * The field accept starts as false, so a handler must set it to true before the redirect is
   * taken.
   */
  public AtomRedirectEvent(Object source) {
    super(source);
  }
}
