package teltetix;

import java.util.EventObject;

public class WebformStartTransferEvent extends EventObject {
 
  /**
   * The direction is an int code whose values are not defined in this class.
   */
  public WebformStartTransferEvent(Object source) {

    super(source);

  }

  /*
   * Fired when a transfer starts.
   */

  public int direction = 0;

  /*
   * Whether the direction of the transfer is input or output.
   */

}
