/*
 * Reports one transfer step with its direction, byte count, percent done, the bytes carried and an
 * EOL flag, each zero, null or false by default.
 */
package teltetix;

import java.util.EventObject;

public class NntpTransferEvent extends EventObject {
  // Methods
  public NntpTransferEvent(Object source) {
    super(source);
  }

  // Fields
  public int direction;
  public long bytesTransferred;
  public int percentDone;
  public byte text[];
  public boolean EOL;

  {
    direction = 0;
    bytesTransferred = 0;
    percentDone = 0;
    text = null;
    EOL = false;
  }
}
