package elvovo;

import java.util.EventObject;

/**
 * Filled by Ftps.fireEndTransfer; direction is 0 for uploads and appends.
 */
public class FtpsEndTransferEvent extends EventObject {
  public int direction = 0;

  public FtpsEndTransferEvent(Object source) {
    super(source);
  }
}
