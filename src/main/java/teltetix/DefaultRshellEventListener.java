/*
 * Implements RshellEventListener with six empty methods, so a subclass overrides just the
 * callbacks it needs.
 */
package teltetix;

public class DefaultRshellEventListener implements RshellEventListener {
  public void connected(RshellConnectedEvent e) {};
  public void connectionStatus(RshellConnectionStatusEvent e) {};
  public void disconnected(RshellDisconnectedEvent e) {};
  /**
   * Errors are dropped here unless overridden.
   */
  public void error(RshellErrorEvent e) {};
  public void stderr(RshellStderrEvent e) {};
  public void stdout(RshellStdoutEvent e) {};
}
