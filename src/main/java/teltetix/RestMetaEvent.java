/*
 * Carries meta text as a String, which is null until set.
 */
package teltetix;

import java.util.EventObject;

public class RestMetaEvent extends EventObject {
  // Methods
  public RestMetaEvent(Object source) {
    super(source);
  }

  // Fields
  public String text;

  {
    text = null;
  }
}
