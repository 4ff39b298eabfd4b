/*
 * Carries comment text as a String, which is null until the sender sets it.
 */
package teltetix;

import java.util.EventObject;

public class RestCommentEvent extends EventObject {
  // Methods
  public RestCommentEvent(Object source) {
    super(source);
  }

  // Fields
  public String text;

  {
    text = null;
  }
}
