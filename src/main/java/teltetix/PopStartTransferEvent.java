/*
 * Marks the start of a transfer; direction stays 0 unless the sender sets it.
 */
package teltetix;

import java.util.EventObject;

public class PopStartTransferEvent extends EventObject {
  // Methods
  public PopStartTransferEvent(Object source) {
    super(source);
  }

  // Fields
  public int direction;

  {
    direction = 0;
  }
}
