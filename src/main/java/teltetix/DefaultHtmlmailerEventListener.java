/*
 * Implements HtmlmailerEventListener with six empty methods, so a subclass overrides just the
 * callbacks it needs.
 */
package teltetix;

public class DefaultHtmlmailerEventListener implements HtmlmailerEventListener {
  public void connectionStatus(HtmlmailerConnectionStatusEvent e) {};
  public void endTransfer(HtmlmailerEndTransferEvent e) {};
  /**
   * Errors are dropped here unless overridden.
   */
  public void error(HtmlmailerErrorEvent e) {};
  public void PITrail(HtmlmailerPITrailEvent e) {};
  public void startTransfer(HtmlmailerStartTransferEvent e) {};
  public void transfer(HtmlmailerTransferEvent e) {};
}
