package teltetix;

import java.util.EventObject;

public class WebdavStartTransferEvent extends EventObject {
 
  /**
   * The direction is an int code whose values are not defined in this class.
   */
  public WebdavStartTransferEvent(Object source) {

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
