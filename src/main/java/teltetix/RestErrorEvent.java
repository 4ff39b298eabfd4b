/*
 * Carries an error code and description, which default to 0 and null.
 */
package teltetix;

import java.util.EventObject;

public class RestErrorEvent extends EventObject {
  // Methods
  public RestErrorEvent(Object source) {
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
