/*
 * IMAP transfer progress event. Unlike HttpTransferEvent, its text field is a String rather than a
 * byte array.
 */
package teltetix;

import java.util.EventObject;

public class ImapTransferEvent extends EventObject {

  public int direction = 0;
  public long bytesTransferred = 0;
  public int percentDone = 0;
  public String text = null;
  public ImapTransferEvent(Object source) {
    super(source);
  }
}
