package teltetix;

import java.util.EventObject;

/**
 * An event of the Ipinfo protocol; no component here fires it, so it holds no fields.
 */
public class IpinfoRequestCompleteEvent extends EventObject {

  /**
   * EventObject rejects a null source, so one must always be given.
   */
  public IpinfoRequestCompleteEvent(Object source) {
    super(source);
  }
}
