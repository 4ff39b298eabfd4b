package teltetix;

import java.util.EventListener;

/**
 * Receives the Smtp events, one method per event.
 */
public interface SmtpEventListener extends EventListener {
  /**
   * Implementers must supply all seven methods, since none has a default body.
   */
  public void connectionStatus(SmtpConnectionStatusEvent e);
  public void endTransfer(SmtpEndTransferEvent e);
  public void error(SmtpErrorEvent e);
  public void expand(SmtpExpandEvent e);
  public void PITrail(SmtpPITrailEvent e);
  public void startTransfer(SmtpStartTransferEvent e);
  public void transfer(SmtpTransferEvent e);
}
