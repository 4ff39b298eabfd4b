package teltetix;

import java.util.EventObject;

/**
This event is fired when a connection is closed.

<i>statusCode</i> contains the status code and <i>description</i> contains a description of it.

*/
public class AtomDisconnectedEvent extends EventObject {

  /**
   * Holds the status code for the closed connection; the field stays 0 until it is set.
   */
  public int statusCode=0;
  /**
  A human-readable description of statusCode.
  */
  public String description=null;


  public AtomDisconnectedEvent(Object source) {
    super(source);
  }
}
