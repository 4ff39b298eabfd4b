package teltetix;

import java.util.EventListener;

/**
 * Receives the Mx events, one method per event.
 */
public interface MxEventListener extends EventListener {
  /**
   * Implementers must supply both methods, even one they ignore.
   */
  public void error(MxErrorEvent e);
  public void response(MxResponseEvent e);
}
