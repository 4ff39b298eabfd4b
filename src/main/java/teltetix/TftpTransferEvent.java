/*
 * Tftp progress data: the direction, a byte count, the percent done, and a text byte array that
 * stays null until set.
 */
package teltetix;

import java.util.EventObject;

public class TftpTransferEvent extends EventObject {
  public int direction = 0;
  public long bytesTransferred = 0;
  public int percentDone = 0;
  public byte[] text = null;
  public TftpTransferEvent(Object source) {super(source);}
}
