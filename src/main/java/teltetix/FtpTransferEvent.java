/*
 * Event whose public direction, byte count and percent fields start at 0, and whose text starts as
 * null.
 */
package teltetix;

import java.util.EventObject;

public class FtpTransferEvent extends EventObject {
  public int direction = 0;
  public long bytesTransferred = 0;
  public int percentDone = 0;
  public byte text[] = null;

  public FtpTransferEvent(Object source) {
    super(source);
  }
}
