package teltetix;

import java.util.EventObject;

/**
This event is fired in order to provide connection status messages.
*/
public class AtomConnectionStatusEvent extends EventObject {

  /**
  This parameter indicates the connection event.
  */
  public String connectionEvent=null;
  /**
  This parameter indicates the status code.
  */
  public int statusCode=0;
  /**
  This parameter indicates a description of the status code.
  */
  public String description=null;


  /**
   * The three fields start as null, 0 and null until the component fills them in.
   */
  public AtomConnectionStatusEvent(Object source) {
    super(source);
  }
}
