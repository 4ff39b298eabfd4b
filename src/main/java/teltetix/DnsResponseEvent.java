package teltetix;

import java.util.EventObject;

/**
 * An event of the Dns protocol; no component here fires it, so it holds no fields.
 */
public class DnsResponseEvent extends EventObject {

  /**
   * EventObject rejects a null source, so one must always be given.
   */
  public DnsResponseEvent(Object source) {
    super(source);
  }
}
