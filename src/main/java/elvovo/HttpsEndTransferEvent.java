package elvovo;

import java.util.EventObject;

/**
 * direction is copied unchanged from Https.fireEndTransfer's argument.
 */
public class HttpsEndTransferEvent extends EventObject {
  public int direction = 0;

  public HttpsEndTransferEvent(Object source) {
    super(source);
  }
}
