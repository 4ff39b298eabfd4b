/*
 * Callback contract with twelve methods, each receiving its own event object with public data
 * fields. It repeats the form listener's eleven callbacks and adds uploadProgress, and an
 * implementor must define all twelve, including the ones it does not need.
 */
package teltetix;

import java.util.EventListener;

public interface WebuploadEventListener extends EventListener {

  public abstract void connected(WebuploadConnectedEvent e);
  public abstract void connectionStatus(WebuploadConnectionStatusEvent e);
  public abstract void disconnected(WebuploadDisconnectedEvent e);
  public abstract void endTransfer(WebuploadEndTransferEvent e);
  public abstract void error(WebuploadErrorEvent e);
  public abstract void header(WebuploadHeaderEvent e);
  public abstract void redirect(WebuploadRedirectEvent e);
  public abstract void setCookie(WebuploadSetCookieEvent e);
  public abstract void startTransfer(WebuploadStartTransferEvent e);
  public abstract void status(WebuploadStatusEvent e);
  public abstract void transfer(WebuploadTransferEvent e);
  public abstract void uploadProgress(WebuploadUploadProgressEvent e);

}
