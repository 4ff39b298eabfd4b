/*
 * Carries the direction of a starting Soap transfer, zero until it is set.
 */
package teltetix;

import java.util.EventObject;

public class SoapStartTransferEvent extends EventObject {
  public int direction = 0;
  public SoapStartTransferEvent(Object source) {super(source);}
}
