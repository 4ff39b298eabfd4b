package teltetix;

import java.util.EventObject;

/**
Fires when a block of data arrives.

The <i>bytesTransferred</i> parameter gives the number of bytes transferred so far, <i>percentDone</i> contains the
percentage done. The data is contained in the <i>text</i> parameter. The <i>direction</i> parameter indicates if the
data was sent or received.

*/
public class AtomTransferEvent extends EventObject {

  public int direction=0;
  /**
   * This value is a running total, and it is a long so that large transfers do not overflow an
   * int.
   */
  public long bytesTransferred=0L;
  public int percentDone=0;
  public byte[] text=null;


  /**
   * The field text stays null until a data block is attached to the event.
   */
  public AtomTransferEvent(Object source) {
    super(source);
  }
}
