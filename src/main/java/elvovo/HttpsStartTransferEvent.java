package elvovo;

import java.util.EventObject;

/**
 * direction is copied unchanged from Https.fireStartTransfer's argument.
 */
public class HttpsStartTransferEvent extends EventObject {
  public int direction = 0;

  public HttpsStartTransferEvent(Object source) {
    super(source);
  }
}
