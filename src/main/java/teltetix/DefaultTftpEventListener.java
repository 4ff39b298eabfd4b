/*
 * No-op TftpEventListener; subclasses override only the transfer or error callbacks they need.
 */
package teltetix;

public class DefaultTftpEventListener implements TftpEventListener {

  public void endTransfer(TftpEndTransferEvent e) {}

  public void error(TftpErrorEvent e) {}

  public void startTransfer(TftpStartTransferEvent e) {}

  public void transfer(TftpTransferEvent e) {}

}
