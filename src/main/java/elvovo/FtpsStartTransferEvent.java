package elvovo;

import java.util.EventObject;

/**
 * Filled by Ftps.fireStartTransfer; direction is 0 for uploads and appends.
 */
public class FtpsStartTransferEvent extends EventObject {
  public int direction = 0;

  public FtpsStartTransferEvent(Object source) {
    super(source);
  }
}
