/*
 * Event object with a single public direction field, 0 by default.
 */
package teltetix;

import java.util.EventObject;

public class FtpStartTransferEvent extends EventObject {
  public int direction = 0;

  public FtpStartTransferEvent(Object source) {
    super(source);
  }
}
