/*
 * Implements FtpEventListener with seven empty methods, so a subclass overrides just the callbacks
 * it needs.
 */
package teltetix;

public class DefaultFtpEventListener implements FtpEventListener {
  public void connectionStatus(FtpConnectionStatusEvent e) {};
  public void dirList(FtpDirListEvent e) {};
  public void endTransfer(FtpEndTransferEvent e) {};
  /**
   * Errors are dropped here unless overridden.
   */
  public void error(FtpErrorEvent e) {};
  public void PITrail(FtpPITrailEvent e) {};
  public void startTransfer(FtpStartTransferEvent e) {};
  public void transfer(FtpTransferEvent e) {};
}
