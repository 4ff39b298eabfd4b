/*
 * Callbacks for Http events: each method matches one fire method in Http, and Http wraps anything
 * these throw in WrappedException.
 */
package teltetix;

import java.util.EventListener;

public interface HttpEventListener extends EventListener {


  void connected(HttpConnectedEvent event);

  void connectionStatus(HttpConnectionStatusEvent event);

  void disconnected(HttpDisconnectedEvent event);

  void endTransfer(HttpEndTransferEvent event);

  void error(HttpErrorEvent event);

  void header(HttpHeaderEvent event);

  void redirect(HttpRedirectEvent event);

  void setCookie(HttpSetCookieEvent event);

  void startTransfer(HttpStartTransferEvent event);

  void status(HttpStatusEvent event);

  void transfer(HttpTransferEvent event);

}
