/*
 * Callback interface with one method per Atom event type, each receiving its matching event
 * object; there are no default methods, so an implementer must define all eleven.
 */
package teltetix;

import java.util.EventListener;

public interface AtomEventListener extends EventListener {
  public void connected(AtomConnectedEvent e);
  public void connectionStatus(AtomConnectionStatusEvent e);
  public void disconnected(AtomDisconnectedEvent e);
  public void endTransfer(AtomEndTransferEvent e);
  public void error(AtomErrorEvent e);
  public void header(AtomHeaderEvent e);
  /**
   * The redirect event has a public, writable accept field that starts as false.
   */
  public void redirect(AtomRedirectEvent e);
  public void setCookie(AtomSetCookieEvent e);
  public void startTransfer(AtomStartTransferEvent e);
  public void status(AtomStatusEvent e);
  public void transfer(AtomTransferEvent e);
}
