/*
 * Event object with one public direction field, which starts at 0.
 */
package teltetix;

import java.util.EventObject;

public class FilemailerStartTransferEvent extends EventObject {
  public int direction = 0;

  public FilemailerStartTransferEvent(Object source) {
    super(source);
  }
}
