/*
 * Event reporting a presence update: user, domain and resource of the sender, an availability code
 * and status text.
 */
package teltetix;

import java.util.EventObject;

public class XmppPresenceEvent extends EventObject {

  public String user;
  public String domain;
  public String resource;
  /**
   * Availability is an integer code, starting at 0 until set.
   */
  public int availability;
  public String status;

  public XmppPresenceEvent(Object source) {
    super(source);
    user = null;
    domain = null;
    resource = null;
    availability = 0;
    // All string fields start null until the firer sets them.
    status = null;

  }

}
