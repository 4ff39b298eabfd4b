/*
 * Marks the end of an IMAP transfer; only the direction is carried, defaulting to 0.
 */
package teltetix;

import java.util.EventObject;

public class ImapEndTransferEvent extends EventObject {

  public int direction = 0;
  public ImapEndTransferEvent(Object source) {
    super(source);
  }
}
