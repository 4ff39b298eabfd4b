/*
 * Gives NntpEventListener a do-nothing implementation: each of its ten methods has an empty body,
 * so a subclass overrides only the events it needs.
 */
package teltetix;

public class DefaultNntpEventListener implements NntpEventListener {
  public void connectionStatus(NntpConnectionStatusEvent e) {};
  public void endTransfer(NntpEndTransferEvent e) {};
  /**
   * Errors are dropped here unless a subclass overrides this.
   */
  public void error(NntpErrorEvent e) {};
  public void groupList(NntpGroupListEvent e) {};
  public void groupOverview(NntpGroupOverviewEvent e) {};
  public void groupSearch(NntpGroupSearchEvent e) {};
  public void header(NntpHeaderEvent e) {};
  public void PITrail(NntpPITrailEvent e) {};
  public void startTransfer(NntpStartTransferEvent e) {};
  public void transfer(NntpTransferEvent e) {};
}
