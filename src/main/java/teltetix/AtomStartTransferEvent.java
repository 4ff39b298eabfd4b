package teltetix;

import java.util.EventObject;

/**
Fires when the component is ready to start transferring messages.

The <i>direction</i> parameter indicates whether data will be sent or received.

*/
public class AtomStartTransferEvent extends EventObject {

  public int direction=0;


  /**
   * Tells whether data will be sent or received; the field stays 0 until it is set.
   */
  public AtomStartTransferEvent(Object source) {
    super(source);
  }
}
