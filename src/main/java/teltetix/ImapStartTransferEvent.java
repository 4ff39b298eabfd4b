/*
 * Marks the start of an IMAP transfer; only the direction is carried, defaulting to 0.
 */
package teltetix;

import java.util.EventObject;

public class ImapStartTransferEvent extends EventObject {

  public int direction = 0;
  public ImapStartTransferEvent(Object source) {
    super(source);
  }
}
