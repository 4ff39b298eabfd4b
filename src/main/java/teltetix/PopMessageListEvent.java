/*
 * Describes one listed message by number, UID and size, which default to 0, null and 0 until the
 * sender sets them.
 */
package teltetix;

import java.util.EventObject;

public class PopMessageListEvent extends EventObject {
  // Methods
  public PopMessageListEvent(Object source) {
    super(source);
  }

  // Fields
  public int messageNumber;
  public String messageUID;
  public int messageSize;

  {
    messageNumber = 0;
    messageUID = null;
    messageSize = 0;
  }
}
