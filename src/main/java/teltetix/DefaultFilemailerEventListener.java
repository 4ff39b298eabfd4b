/*
 * Implements FilemailerEventListener with six empty methods, so a subclass overrides just the
 * callbacks it needs.
 */
package teltetix;

public class DefaultFilemailerEventListener implements FilemailerEventListener {
  public void connectionStatus(FilemailerConnectionStatusEvent e) {};
  public void endTransfer(FilemailerEndTransferEvent e) {};
  /**
   * Errors are dropped here unless overridden.
   */
  public void error(FilemailerErrorEvent e) {};
  public void PITrail(FilemailerPITrailEvent e) {};
  public void startTransfer(FilemailerStartTransferEvent e) {};
  public void transfer(FilemailerTransferEvent e) {};
}
