/*
 * Eleven callbacks, each taking its own Soap event type. The transfer callbacks startTransfer,
 * transfer and endTransfer sit beside the connect, disconnect, connection status, header, cookie,
 * redirect, status and error notices.
 */
package teltetix;

import java.util.EventListener;

public interface SoapEventListener extends EventListener {
  public void connected(SoapConnectedEvent event);
  public void connectionStatus(SoapConnectionStatusEvent event);
  public void disconnected(SoapDisconnectedEvent event);
  public void endTransfer(SoapEndTransferEvent event);
  public void error(SoapErrorEvent event);
  public void header(SoapHeaderEvent event);
  public void redirect(SoapRedirectEvent event);
  public void setCookie(SoapSetCookieEvent event);
  public void startTransfer(SoapStartTransferEvent event);
  public void status(SoapStatusEvent event);
  public void transfer(SoapTransferEvent event);
}
