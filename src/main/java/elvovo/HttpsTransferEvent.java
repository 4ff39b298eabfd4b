package elvovo;

import java.util.EventObject;

public class HttpsTransferEvent extends EventObject {
  public int direction = 0;
  public long bytesTransferred = 0;
  public int percentDone = 0;
  /**
   * Holds the caller's array itself, not a copy.
   */
  public byte[] text = null;

  public HttpsTransferEvent(Object source) {
    super(source);
  }
}
