package teltetix;

import java.util.EventListener;

/**
 * Receives the Ipdaemon events, one method per event.
 */
public interface IpdaemonEventListener extends EventListener {
  /**
   * Implementers must supply all six methods, even for events they ignore.
   */
  public void connected(IpdaemonConnectedEvent e);
  public void connectionRequest(IpdaemonConnectionRequestEvent e);
  public void dataIn(IpdaemonDataInEvent e);
  public void disconnected(IpdaemonDisconnectedEvent e);
  public void error(IpdaemonErrorEvent e);
  public void readyToSend(IpdaemonReadyToSendEvent e);
}
