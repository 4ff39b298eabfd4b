/*
 * Carries ignorable whitespace as a String, which stays null until set.
 */
package teltetix;

import java.util.EventObject;

public class RestIgnorableWhitespaceEvent extends EventObject {
  // Methods
  public RestIgnorableWhitespaceEvent(Object source) {
    super(source);
  }

  // Fields
  public String text;

  {
    text = null;
  }
}
