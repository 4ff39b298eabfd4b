/*
 * Carries character data as a byte array, which stays null until set.
 */
package teltetix;

import java.util.EventObject;

public class RestCharactersEvent extends EventObject {
  // Methods
  public RestCharactersEvent(Object source) {
    super(source);
  }

  // Fields
  public byte text[];

  {
    text = null;
  }
}
