package elvovo;

import java.util.EventListener;

/**
 * Single-listener callback set for Ftps.
 */
public interface FtpsEventListener extends EventListener {

  void connectionStatus(FtpsConnectionStatusEvent event);

  void dirList(FtpsDirListEvent event);

  void endTransfer(FtpsEndTransferEvent event);

  void error(FtpsErrorEvent event);

  /**
   * Direction 0 is a command sent, 1 a reply received; messages arrive trimmed.
   */
  void PITrail(FtpsPITrailEvent event);

  /**
   * A listener may set event.accept, and Ftps reads that value back after this returns.
   */
  void SSLServerAuthentication(FtpsSSLServerAuthenticationEvent event);

  void SSLStatus(FtpsSSLStatusEvent event);

  void startTransfer(FtpsStartTransferEvent event);

  /**
   * percentDone is 0 whenever the local file size is 0.
   */
  void transfer(FtpsTransferEvent event);

}
