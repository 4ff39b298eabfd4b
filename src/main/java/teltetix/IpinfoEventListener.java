package teltetix;

import java.util.EventListener;

/**
 * Receives the Ipinfo events, one method per event.
 */
public interface IpinfoEventListener extends EventListener {
  /**
   * Implementers must supply both methods, even for events they ignore.
   */
  public void error(IpinfoErrorEvent e);
  public void requestComplete(IpinfoRequestCompleteEvent e);
}
