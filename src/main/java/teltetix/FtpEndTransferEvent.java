/*
 * Event object holding only a public direction field, initially 0.
 */
package teltetix;

import java.util.EventObject;

public class FtpEndTransferEvent extends EventObject {
  public int direction = 0;

  public FtpEndTransferEvent(Object source) {
    super(source);
  }
}
