package teltetix;

import java.util.EventObject;

public class WebuploadTransferEvent extends EventObject {
 
  /**
   * Fired repeatedly while a transfer runs. Each event carries only the newest chunk in text.
   */
  public WebuploadTransferEvent(Object source) {

    super(source);

  }

  /*
   * Fired while a document transfer is in progress.
   * 
   */

  public int direction = 0;

  /*
   * The direction of the transfer.
   */

  public long bytesTransferred = 0;

  /*
   * The total number of bytes transferred so far.
   */

  public int percentDone = 0;

  /*
   * The percent of the data transferred.
   */

  public byte[] text = null;

  /*
   * The text that was just transferred.
   */

}
