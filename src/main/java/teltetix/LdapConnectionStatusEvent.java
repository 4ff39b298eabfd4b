/*
 * Holds three public fields for one status change: an event string, a numeric code and a
 * description, starting as null, 0 and null.
 */
package teltetix;

import java.util.EventObject;

/**
  Fired when the client's connection status changes.

**/
public class LdapConnectionStatusEvent extends EventObject {

  public String connectionEvent;
  public int statusCode;
  public String description;

  public LdapConnectionStatusEvent(Object source) {
    super(source);
    connectionEvent = null;
    statusCode = 0;
    description = null;
  }
}
