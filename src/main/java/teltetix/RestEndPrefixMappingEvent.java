/*
 * Reports the prefix whose mapping ends; the prefix stays null until set.
 */
package teltetix;

import java.util.EventObject;

public class RestEndPrefixMappingEvent extends EventObject {
  // Methods
  public RestEndPrefixMappingEvent(Object source) {
    super(source);
  }

  // Fields
  public String prefix;

  {
    prefix = null;
  }
}
