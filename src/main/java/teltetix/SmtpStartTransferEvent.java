/*
 * Carries the direction of a starting transfer; Smtp.fireStartTransfer fills it in.
 */
package teltetix;

import java.util.EventObject;

public class SmtpStartTransferEvent extends EventObject {
  public int direction = 0;
  public SmtpStartTransferEvent(Object source) {super(source);}
}
