/*
 * Signals that the connection with the given id can take more outgoing data.
 */
package teltetix;

import java.util.EventObject;

public class IpdaemonReadyToSendEvent extends EventObject {

  public String connectionId = null;

  public IpdaemonReadyToSendEvent(Object source) {
    super(source);
  }
}
