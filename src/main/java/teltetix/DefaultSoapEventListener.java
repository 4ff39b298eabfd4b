/*
 * Supplies an empty body for each SoapEventListener callback, so a subclass overrides only the
 * connection, transfer, header or error events it uses while the rest are silently ignored.
 */
package teltetix;

public class DefaultSoapEventListener implements SoapEventListener {

  public void connected(SoapConnectedEvent e) {}

  public void connectionStatus(SoapConnectionStatusEvent e) {}

  public void disconnected(SoapDisconnectedEvent e) {}

  public void endTransfer(SoapEndTransferEvent e) {}

  public void error(SoapErrorEvent e) {}

  public void header(SoapHeaderEvent e) {}

  public void redirect(SoapRedirectEvent e) {}

  public void setCookie(SoapSetCookieEvent e) {}

  public void startTransfer(SoapStartTransferEvent e) {}

  public void status(SoapStatusEvent e) {}

  public void transfer(SoapTransferEvent e) {}

}
