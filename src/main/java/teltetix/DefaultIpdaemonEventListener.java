/*
 * Implements IpdaemonEventListener with six empty methods, so a subclass overrides just the
 * callbacks it needs.
 */
package teltetix;

public class DefaultIpdaemonEventListener implements IpdaemonEventListener {
  public void connected(IpdaemonConnectedEvent e) {};
  public void connectionRequest(IpdaemonConnectionRequestEvent e) {};
  public void dataIn(IpdaemonDataInEvent e) {};
  public void disconnected(IpdaemonDisconnectedEvent e) {};
  /**
   * Errors are dropped here unless overridden.
   */
  public void error(IpdaemonErrorEvent e) {};
  public void readyToSend(IpdaemonReadyToSendEvent e) {};
}
