/*
 * Implements PopEventListener with eight empty methods, so a subclass overrides just the callbacks
 * it needs.
 */
package teltetix;

public class DefaultPopEventListener implements PopEventListener {
  public void connectionStatus(PopConnectionStatusEvent e) {};
  public void endTransfer(PopEndTransferEvent e) {};
  /**
   * An error passed here is dropped unless a subclass overrides this method.
   */
  public void error(PopErrorEvent e) {};
  public void header(PopHeaderEvent e) {};
  public void messageList(PopMessageListEvent e) {};
  public void PITrail(PopPITrailEvent e) {};
  public void startTransfer(PopStartTransferEvent e) {};
  public void transfer(PopTransferEvent e) {};
}
