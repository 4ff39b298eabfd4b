package teltetix;

import java.util.EventListener;

/**
 * Receives the Dns events, one method per event.
 */
public interface DnsEventListener extends EventListener {
  /**
   * Implementers must supply both methods, even for events they ignore.
   */
  public void error(DnsErrorEvent e);
  public void response(DnsResponseEvent e);
}
