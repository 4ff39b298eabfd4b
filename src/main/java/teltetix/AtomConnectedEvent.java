package teltetix;

import java.util.EventObject;

/**
This event is fired after a connection completes.

<i>statusCode</i> contains the status code, while <i>description</i> contains the status message that accompanied statusCode.

*/
public class AtomConnectedEvent extends EventObject {

  /**
   * Holds the status code of the completed connection; the field stays 0 until it is set.
   */
  public int statusCode=0;
  /**
  A human-readable description of statusCode.
  */
  public String description=null;


  public AtomConnectedEvent(Object source) {
    super(source);
  }
}
