/*
 * Implements IpportEventListener with six empty methods, so a subclass overrides just the
 * callbacks it needs.
 */
package teltetix;

public class DefaultIpportEventListener implements IpportEventListener {
  public void connected(IpportConnectedEvent e) {};
  public void connectionStatus(IpportConnectionStatusEvent e) {};
  public void dataIn(IpportDataInEvent e) {};
  public void disconnected(IpportDisconnectedEvent e) {};
  /**
   * Errors are dropped unless overridden.
   */
  public void error(IpportErrorEvent e) {};
  public void readyToSend(IpportReadyToSendEvent e) {};
}
