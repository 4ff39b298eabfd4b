package teltetix;

import java.util.EventObject;

/**
Fires when information is available about errors.
*/
public class AtomErrorEvent extends EventObject {

  /**
   * Holds the error code; the field stays 0 until it is set.
   */
  public int errorCode=0;
  /**
  A human readable description of the error.
  */
  public String description=null;


  public AtomErrorEvent(Object source) {
    super(source);
  }
}
