/*
 * Callback contract with four methods covering connection, connection status, disconnection and
 * errors, each taking its own event object.
 */
package teltetix;

import java.util.EventListener;

public interface WhoisEventListener extends EventListener {

  public abstract void connected(WhoisConnectedEvent e);
  public abstract void connectionStatus(WhoisConnectionStatusEvent e);
  public abstract void disconnected(WhoisDisconnectedEvent e);
  public abstract void error(WhoisErrorEvent e);

}
