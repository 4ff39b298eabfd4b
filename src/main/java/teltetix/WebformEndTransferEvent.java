package teltetix;

import java.util.EventObject;

public class WebformEndTransferEvent extends EventObject {
 
  /**
   * Marks the end of a transfer. Direction uses the same code as the start event.
   */
  public WebformEndTransferEvent(Object source) {

    super(source);

  }

  /*
   * Fired when a transfer ends.
   * 
   */

  public int direction = 0;

  /*
   * Whether the direction of the transfer is input or output.
   */

}
