package elvovo;

import java.util.EventListener;

/**
 * Single-listener callback set for Filemailers.
 */
public interface FilemailersEventListener extends EventListener {

  /**
   * Called from engine callbacks; an exception thrown here returns to the engine wrapped in
   * WrappedException.
   */
  void connectionStatus(FilemailersConnectionStatusEvent event);

  void endTransfer(FilemailersEndTransferEvent event);

  void error(FilemailersErrorEvent event);

  /**
   * Direction 0 is the client, 1 the server, 2 information.
   */
  void PITrail(FilemailersPITrailEvent event);

  /**
   * A listener may set event.accept, and Filemailers reads that value back after this returns.
   */
  void SSLServerAuthentication(FilemailersSSLServerAuthenticationEvent event);

  void SSLStatus(FilemailersSSLStatusEvent event);

  void startTransfer(FilemailersStartTransferEvent event);

  void transfer(FilemailersTransferEvent event);

}
