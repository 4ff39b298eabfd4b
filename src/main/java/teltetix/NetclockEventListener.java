package teltetix;

import java.util.EventListener;

/**
 * Receives the Netclock events, one method per event.
 */
public interface NetclockEventListener extends EventListener {
  /**
   * The only method, so implementers handle errors and nothing else.
   */
  public void error(NetclockErrorEvent e);
}
