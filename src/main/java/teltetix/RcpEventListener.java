/*
 * Callback contract with five handlers: connected, connection status, disconnected, error and
 * progress; implementers must define each one.
 */
package teltetix;

import java.util.EventListener;

public interface RcpEventListener extends EventListener {
  // Public methods
  public void connected(RcpConnectedEvent event);
  public void connectionStatus(RcpConnectionStatusEvent event);
  public void disconnected(RcpDisconnectedEvent event);
  public void error(RcpErrorEvent event);
  public void progress(RcpProgressEvent event);
}
