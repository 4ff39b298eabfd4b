/*
 * Soap progress data: the direction, a byte count held as a long, and the percent done.
 */
package teltetix;

import java.util.EventObject;

public class SoapTransferEvent extends EventObject {
  public int direction = 0;
  public long bytesTransferred = 0;
  public int percentDone = 0;
  public SoapTransferEvent(Object source) {super(source);}
}
