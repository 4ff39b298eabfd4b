package teltetix;

import java.util.EventListener;

/**
 * Receives the Mcast events, one method per event.
 */
public interface McastEventListener extends EventListener {
  /**
   * Implementers must supply all three methods, even ones they ignore.
   */
  public void dataIn(McastDataInEvent e);
  public void error(McastErrorEvent e);
  public void readyToSend(McastReadyToSendEvent e);
}
