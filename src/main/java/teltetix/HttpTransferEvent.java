/*
 * Transfer progress event: direction, byte count and percent, plus the data chunk as the same byte
 * array fireTransfer received.
 */
package teltetix;

import java.util.EventObject;

public class HttpTransferEvent extends EventObject {

  public int direction = 0;
  public long bytesTransferred = 0;
  public int percentDone = 0;
  public byte[] text = null;

  public HttpTransferEvent(Object source) {
    super(source);
  }
}
