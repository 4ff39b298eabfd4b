/*
 * Reports a new daemon connection: its connection id, a status code and a description, as public
 * fields.
 */
package teltetix;

import java.util.EventObject;

public class IpdaemonConnectedEvent extends EventObject {

  public String connectionId = null;
  public int statusCode = 0;
  public String description = null;

  public IpdaemonConnectedEvent(Object source) {
    super(source);
  }
}
