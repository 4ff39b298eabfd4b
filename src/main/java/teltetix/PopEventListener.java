/*
 * Callback contract with eight handlers for a POP client: connection status, errors, headers,
 * message listings, PITrail, and the start, data and end of transfers; all must be implemented.
 */
package teltetix;

import java.util.EventListener;

public interface PopEventListener extends EventListener {
  // Public methods
  public void connectionStatus(PopConnectionStatusEvent event);
  public void endTransfer(PopEndTransferEvent event);
  public void error(PopErrorEvent event);
  public void header(PopHeaderEvent event);
  public void messageList(PopMessageListEvent event);
  public void PITrail(PopPITrailEvent event);
  public void startTransfer(PopStartTransferEvent event);
  public void transfer(PopTransferEvent event);
}
