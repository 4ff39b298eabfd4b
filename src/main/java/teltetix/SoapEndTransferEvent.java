/*
 * Carries the direction of a finished Soap transfer, zero until it is set.
 */
package teltetix;

import java.util.EventObject;

public class SoapEndTransferEvent extends EventObject {
  public int direction = 0;
  public SoapEndTransferEvent(Object source) {super(source);}
}
