/*
 * Callback contract with eleven methods, one per event kind, each taking a dedicated event object
 * whose public fields carry the data. The redirect event's accept field starts false, so a handler
 * that never sets it leaves that default in place.
 */
package teltetix;

import java.util.EventListener;

public interface WebformEventListener extends EventListener {

  public abstract void connected(WebformConnectedEvent e);
  public abstract void connectionStatus(WebformConnectionStatusEvent e);
  public abstract void disconnected(WebformDisconnectedEvent e);
  public abstract void endTransfer(WebformEndTransferEvent e);
  public abstract void error(WebformErrorEvent e);
  public abstract void header(WebformHeaderEvent e);
  public abstract void redirect(WebformRedirectEvent e);
  public abstract void setCookie(WebformSetCookieEvent e);
  public abstract void startTransfer(WebformStartTransferEvent e);
  public abstract void status(WebformStatusEvent e);
  public abstract void transfer(WebformTransferEvent e);

}
