/*
 * Delivered to NetcodeEventListener.error with a numeric code and a description, which stay 0 and
 * null until the sender sets them.
 */
package teltetix;

import java.util.EventObject;

public class NetcodeErrorEvent extends EventObject {
  // Methods
  public NetcodeErrorEvent(Object source) {
    super(source);
  }

  // Fields
  public int errorCode;
  public String description;

  {
    errorCode = 0;
    description = null;
  }
}
