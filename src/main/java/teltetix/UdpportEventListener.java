package teltetix;

import java.util.EventListener;

/**
 * Receives the Udpport events, one method per event.
 */
public interface UdpportEventListener extends EventListener {
  /**
   * Implementers must supply all three methods, even ones they ignore.
   */
  public void dataIn(UdpportDataInEvent e);
  public void error(UdpportErrorEvent e);
  public void readyToSend(UdpportReadyToSendEvent e);
}
