package teltetix;

import java.util.EventObject;

/**
 * Carries one transfer that starts; the component fills in the fields.
 */
public class HttpStartTransferEvent extends EventObject {

  /**
   * direction stays 0 until the component sets it for this transfer.
   */
  public int direction = 0;

  public HttpStartTransferEvent(Object source) {
    super(source);
  }
}
