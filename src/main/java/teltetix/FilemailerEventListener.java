package teltetix;

import java.util.EventListener;

/**
 * Receives the Filemailer events, one method per event.
 */
public interface FilemailerEventListener extends EventListener {
  /**
   * Implementers must supply all six methods, even for events they ignore.
   */
  public void connectionStatus(FilemailerConnectionStatusEvent e);
  public void endTransfer(FilemailerEndTransferEvent e);
  public void error(FilemailerErrorEvent e);
  public void PITrail(FilemailerPITrailEvent e);
  public void startTransfer(FilemailerStartTransferEvent e);
  public void transfer(FilemailerTransferEvent e);
}
