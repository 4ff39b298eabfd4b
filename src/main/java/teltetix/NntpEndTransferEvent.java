/*
 * Marks the end of a transfer; direction stays 0 unless the sender sets it.
 */
package teltetix;

import java.util.EventObject;

public class NntpEndTransferEvent extends EventObject {
  // Methods
  public NntpEndTransferEvent(Object source) {
    super(source);
  }

  // Fields
  public int direction;

  {
    direction = 0;
  }
}
