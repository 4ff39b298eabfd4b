package elvovo;

import java.util.EventObject;

/**
 * Plain holder; every field stays zero until the sender sets it.
 */
public class FtpsTransferEvent extends EventObject {
  public int direction = 0;
  public long bytesTransferred = 0;
  public int percentDone = 0;

  public FtpsTransferEvent(Object source) {
    super(source);
  }
}
