package teltetix;

import java.util.EventListener;

/**
 * Receives the Htmlmailer events, one method per event.
 */
public interface HtmlmailerEventListener extends EventListener {
  /**
   * Implementers must supply all six methods, even for events they ignore.
   */
  public void connectionStatus(HtmlmailerConnectionStatusEvent e);
  public void endTransfer(HtmlmailerEndTransferEvent e);
  public void error(HtmlmailerErrorEvent e);
  public void PITrail(HtmlmailerPITrailEvent e);
  public void startTransfer(HtmlmailerStartTransferEvent e);
  public void transfer(HtmlmailerTransferEvent e);
}
