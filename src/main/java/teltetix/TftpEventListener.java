package teltetix;

import java.util.EventListener;

/**
 * Receives the Tftp events, one method per event.
 */
public interface TftpEventListener extends EventListener {
  /**
   * Implementers must supply all four methods, even ones they ignore.
   */
  public void endTransfer(TftpEndTransferEvent e);
  public void error(TftpErrorEvent e);
  public void startTransfer(TftpStartTransferEvent e);
  public void transfer(TftpTransferEvent e);
}
