/*
 * Gives AtomEventListener a do-nothing implementation: each of its eleven methods has an empty
 * body, so a subclass overrides only the events it cares about.
 */
package teltetix;

public class DefaultAtomEventListener implements AtomEventListener {
  public void connected(AtomConnectedEvent e) {};
  public void connectionStatus(AtomConnectionStatusEvent e) {};
  public void disconnected(AtomDisconnectedEvent e) {};
  public void endTransfer(AtomEndTransferEvent e) {};
  /**
   * An error passed here is dropped unless a subclass overrides this method.
   */
  public void error(AtomErrorEvent e) {};
  public void header(AtomHeaderEvent e) {};
  public void redirect(AtomRedirectEvent e) {};
  public void setCookie(AtomSetCookieEvent e) {};
  public void startTransfer(AtomStartTransferEvent e) {};
  public void status(AtomStatusEvent e) {};
  public void transfer(AtomTransferEvent e) {};
}
