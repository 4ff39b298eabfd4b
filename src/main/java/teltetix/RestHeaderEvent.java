/*
 * Carries one header as a field name and value pair, both null by default.
 */
package teltetix;

import java.util.EventObject;

public class RestHeaderEvent extends EventObject {
  // Methods
  public RestHeaderEvent(Object source) {
    super(source);
  }

  // Fields
  public String field;
  public String value;

  {
    field = null;
    value = null;
  }
}
