package teltetix;

import java.util.EventObject;

/**
 * Carries one connection that closed; the component fills in the fields.
 */
public class SoapDisconnectedEvent extends EventObject {

  /**
   * Zero is only the default until the component sets it.
   */
  public int statusCode = 0;
  public String description = null;

  public SoapDisconnectedEvent(Object source) {
    super(source);
  }
}
