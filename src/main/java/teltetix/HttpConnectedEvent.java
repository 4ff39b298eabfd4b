package teltetix;

import java.util.EventObject;

/**
 * Carries one connection that completed; the component fills in the fields.
 */
public class HttpConnectedEvent extends EventObject {

  /**
   * statusCode stays 0 and description null until the component sets them.
   */
  public int statusCode = 0;
  public String description = null;

  public HttpConnectedEvent(Object source) {
    super(source);
  }
}
