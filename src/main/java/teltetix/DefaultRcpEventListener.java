/*
 * Implements RcpEventListener with five empty methods, so a subclass overrides just the callbacks
 * it needs.
 */
package teltetix;

public class DefaultRcpEventListener implements RcpEventListener {
  public void connected(RcpConnectedEvent e) {};
  public void connectionStatus(RcpConnectionStatusEvent e) {};
  public void disconnected(RcpDisconnectedEvent e) {};
  public void error(RcpErrorEvent e) {};
  public void progress(RcpProgressEvent e) {};
}
