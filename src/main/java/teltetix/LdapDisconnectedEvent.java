package teltetix;

import java.util.EventObject;

/**
  Fired when a connection is closed.

**/
public class LdapDisconnectedEvent extends EventObject {

  public int statusCode;
  public String description;

  /**
   * The status and description stay zero and null unless the firing code sets them.
   */
  public LdapDisconnectedEvent(Object source) {
    super(source);
    statusCode = 0;
    description = null;
  }
}
