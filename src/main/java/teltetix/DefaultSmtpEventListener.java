/*
 * No-op SmtpEventListener: each callback body is empty, so subclasses override just the Smtp
 * events they handle and ignore the others.
 */
package teltetix;

public class DefaultSmtpEventListener implements SmtpEventListener {

  public void connectionStatus(SmtpConnectionStatusEvent e) {}

  public void endTransfer(SmtpEndTransferEvent e) {}

  public void error(SmtpErrorEvent e) {}

  public void expand(SmtpExpandEvent e) {}

  public void PITrail(SmtpPITrailEvent e) {}

  public void startTransfer(SmtpStartTransferEvent e) {}

  public void transfer(SmtpTransferEvent e) {}

}
