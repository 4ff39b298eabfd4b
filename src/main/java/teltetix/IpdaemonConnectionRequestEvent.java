/*
 * Incoming connection request holding the remote address and port, plus a mutable accept flag that
 * starts false.
 */
package teltetix;

import java.util.EventObject;

public class IpdaemonConnectionRequestEvent extends EventObject {

  public String address = null;
  public int port = 0;
  public boolean accept = false;

  public IpdaemonConnectionRequestEvent(Object source) {
    super(source);
  }
}
