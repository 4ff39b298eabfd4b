/*
 * Progress data set by Smtp.fireTransfer: the direction, the bytes moved as a long, and the
 * percent done.
 */
package teltetix;

import java.util.EventObject;

public class SmtpTransferEvent extends EventObject {
  public int direction = 0;
  public long bytesTransferred = 0;
  public int percentDone = 0;
  public SmtpTransferEvent(Object source) {super(source);}
}
