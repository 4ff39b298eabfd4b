/*
 * Gives HttpEventListener a do-nothing implementation: each of its eleven methods has an empty
 * body, so a subclass overrides only the events it cares about.
 */
package teltetix;

public class DefaultHttpEventListener implements HttpEventListener {
  public void connected(HttpConnectedEvent e) {};
  public void connectionStatus(HttpConnectionStatusEvent e) {};
  public void disconnected(HttpDisconnectedEvent e) {};
  public void endTransfer(HttpEndTransferEvent e) {};
  /**
   * An error passed here is dropped unless a subclass overrides this method.
   */
  public void error(HttpErrorEvent e) {};
  public void header(HttpHeaderEvent e) {};
  public void redirect(HttpRedirectEvent e) {};
  public void setCookie(HttpSetCookieEvent e) {};
  public void startTransfer(HttpStartTransferEvent e) {};
  public void status(HttpStatusEvent e) {};
  public void transfer(HttpTransferEvent e) {};
}
