/*
 * Gives each RssEventListener callback an empty body, so a subclass overrides only the Rss events
 * it cares about. Any event it does not override is received and ignored, and no state is kept
 * between calls.
 */
package teltetix;

public class DefaultRssEventListener implements RssEventListener {

  public void connected(RssConnectedEvent e) {}

  public void connectionStatus(RssConnectionStatusEvent e) {}

  public void disconnected(RssDisconnectedEvent e) {}

  public void endTransfer(RssEndTransferEvent e) {}

  public void error(RssErrorEvent e) {}

  public void header(RssHeaderEvent e) {}

  public void OPMLHeader(RssOPMLHeaderEvent e) {}

  public void OPMLOutline(RssOPMLOutlineEvent e) {}

  public void redirect(RssRedirectEvent e) {}

  public void setCookie(RssSetCookieEvent e) {}

  public void startTransfer(RssStartTransferEvent e) {}

  public void status(RssStatusEvent e) {}

  public void transfer(RssTransferEvent e) {}

}
