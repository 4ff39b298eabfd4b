/*
 * Carries the direction of a finished Tftp transfer, zero until it is set.
 */
package teltetix;

import java.util.EventObject;

public class TftpEndTransferEvent extends EventObject {
  public int direction = 0;
  public TftpEndTransferEvent(Object source) {super(source);}
}
