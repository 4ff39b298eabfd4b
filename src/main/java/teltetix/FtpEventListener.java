package teltetix;

import java.util.EventListener;

/**
 * Receives the Ftp events, one method per event.
 */
public interface FtpEventListener extends EventListener {
  /**
   * Implementers must supply all seven methods, even for events they ignore.
   */
  public void connectionStatus(FtpConnectionStatusEvent e);
  public void dirList(FtpDirListEvent e);
  public void endTransfer(FtpEndTransferEvent e);
  public void error(FtpErrorEvent e);
  public void PITrail(FtpPITrailEvent e);
  public void startTransfer(FtpStartTransferEvent e);
  public void transfer(FtpTransferEvent e);
}
