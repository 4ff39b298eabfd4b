package teltetix;

import java.util.EventObject;

/**
  Fired immediately after a connection completes (or fails).

**/
public class LdapConnectedEvent extends EventObject {

  public int statusCode;
  public String description;

  /**
   * A zero status and null description until the firing code sets them. The event fires on failure
   * as well as on success.
   */
  public LdapConnectedEvent(Object source) {
    super(source);
    statusCode = 0;
    description = null;
  }
}
