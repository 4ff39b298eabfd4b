/*
 * Carries the direction of a finished transfer; Smtp.fireEndTransfer fills it in.
 */
package teltetix;

import java.util.EventObject;

public class SmtpEndTransferEvent extends EventObject {
  public int direction = 0;
  public SmtpEndTransferEvent(Object source) {super(source);}
}
