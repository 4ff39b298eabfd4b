/*
 * Carries the direction of a starting Tftp transfer, zero until it is set.
 */
package teltetix;

import java.util.EventObject;

public class TftpStartTransferEvent extends EventObject {
  public int direction = 0;
  public TftpStartTransferEvent(Object source) {super(source);}
}
