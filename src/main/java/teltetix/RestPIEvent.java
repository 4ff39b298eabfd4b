/*
 * Carries PI text as a String, which is null until set.
 */
package teltetix;

import java.util.EventObject;

public class RestPIEvent extends EventObject {
  // Methods
  public RestPIEvent(Object source) {
    super(source);
  }

  // Fields
  public String text;

  {
    text = null;
  }
}
