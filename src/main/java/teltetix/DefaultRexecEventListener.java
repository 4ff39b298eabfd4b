/*
 * Implements RexecEventListener with six empty methods, so a subclass overrides just the callbacks
 * it needs.
 */
package teltetix;

public class DefaultRexecEventListener implements RexecEventListener {
  public void connected(RexecConnectedEvent e) {};
  public void connectionStatus(RexecConnectionStatusEvent e) {};
  public void disconnected(RexecDisconnectedEvent e) {};
  /**
   * Errors are dropped here unless overridden.
   */
  public void error(RexecErrorEvent e) {};
  public void stderr(RexecStderrEvent e) {};
  public void stdout(RexecStdoutEvent e) {};
}
