/*
 * Marks the end of a transfer; direction stays 0 unless set.
 */
package teltetix;

import java.util.EventObject;

public class PopEndTransferEvent extends EventObject {
  // Methods
  public PopEndTransferEvent(Object source) {
    super(source);
  }

  // Fields
  public int direction;

  {
    direction = 0;
  }
}
