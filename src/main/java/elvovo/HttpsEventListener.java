package elvovo;

import java.util.EventListener;

/**
 * Single-listener callback set for Https.
 */
public interface HttpsEventListener extends EventListener {

  /**
   * A Throwable from any method here reaches the connection wrapped in WrappedException.
   */
  void connected(HttpsConnectedEvent event);

  void connectionStatus(HttpsConnectionStatusEvent event);

  void disconnected(HttpsDisconnectedEvent event);

  void endTransfer(HttpsEndTransferEvent event);

  void error(HttpsErrorEvent event);

  void header(HttpsHeaderEvent event);

  /**
   * A listener may set event.accept, and Https reads that value back after this returns.
   */
  void redirect(HttpsRedirectEvent event);

  void setCookie(HttpsSetCookieEvent event);

  /**
   * A listener may set event.accept, and Https reads that value back after this returns.
   */
  void SSLServerAuthentication(HttpsSSLServerAuthenticationEvent event);

  /**
   * Called from Https.onStatus rather than from a fire method.
   */
  void SSLStatus(HttpsSSLStatusEvent event);

  void startTransfer(HttpsStartTransferEvent event);

  void status(HttpsStatusEvent event);

  void transfer(HttpsTransferEvent event);

}
