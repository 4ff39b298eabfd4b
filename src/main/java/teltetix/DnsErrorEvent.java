package teltetix;

import java.util.EventObject;

/**
 * Carries one error reported by the component; the component fills in the fields.
 */
public class DnsErrorEvent extends EventObject {

  /**
   * errorCode stays 0 and description null until the component sets them.
   */
  public int errorCode = 0;
  public String description = null;

  public DnsErrorEvent(Object source) {
    super(source);
  }
}
