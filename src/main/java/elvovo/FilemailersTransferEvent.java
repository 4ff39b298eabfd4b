package elvovo;

import java.util.EventObject;

/**
 * Fields are copied unchanged from the engine's transfer callback.
 */
public class FilemailersTransferEvent extends EventObject {
  public int direction = 0;
  public long bytesTransferred = 0;
  public int percentDone = 0;

  public FilemailersTransferEvent(Object source) {
    super(source);
  }
}
