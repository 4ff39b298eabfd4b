/*
 * Pairs an entity name with its value; both stay null until the sender fills them.
 */
package teltetix;

import java.util.EventObject;

public class RestEvalEntityEvent extends EventObject {
  // Methods
  public RestEvalEntityEvent(Object source) {
    super(source);
  }

  // Fields
  public String entity;
  public String value;

  {
    entity = null;
    value = null;
  }
}
