/*
 * Callback contract with ten handlers for an NNTP client's events: connection status, errors,
 * group lists, overviews and searches, headers, PITrail, and the start, data and end of transfers;
 * implementers must define every one.
 */
package teltetix;

import java.util.EventListener;

public interface NntpEventListener extends EventListener {
  // Public methods
  public void connectionStatus(NntpConnectionStatusEvent event);
  public void endTransfer(NntpEndTransferEvent event);
  public void error(NntpErrorEvent event);
  public void groupList(NntpGroupListEvent event);
  public void groupOverview(NntpGroupOverviewEvent event);
  public void groupSearch(NntpGroupSearchEvent event);
  public void header(NntpHeaderEvent event);
  public void PITrail(NntpPITrailEvent event);
  public void startTransfer(NntpStartTransferEvent event);
  public void transfer(NntpTransferEvent event);
}
