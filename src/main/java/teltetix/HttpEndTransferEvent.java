package teltetix;

import java.util.EventObject;

/**
 * Carries one transfer that ended; the component fills in the fields.
 */
public class HttpEndTransferEvent extends EventObject {

  /**
   * direction stays 0 until the component sets it for this transfer.
   */
  public int direction = 0;

  public HttpEndTransferEvent(Object source) {
    super(source);
  }
}
