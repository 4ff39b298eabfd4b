package teltetix;

import java.util.EventObject;

/**
Fires when the component is done transferring messages.

The <i>direction</i> parameter indicates whether data was sent or received.

*/
public class AtomEndTransferEvent extends EventObject {

  /**
   * Tells whether data was sent or received; the field stays 0 until it is set.
   */
  public int direction=0;


  public AtomEndTransferEvent(Object source) {
    super(source);
  }
}
