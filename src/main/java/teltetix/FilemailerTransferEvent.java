/*
 * Event whose public direction, bytesTransferred and percentDone fields all start at 0.
 */
package teltetix;

import java.util.EventObject;

public class FilemailerTransferEvent extends EventObject {
  public int direction = 0;
  public long bytesTransferred = 0;
  public int percentDone = 0;

  public FilemailerTransferEvent(Object source) {
    super(source);
  }
}
