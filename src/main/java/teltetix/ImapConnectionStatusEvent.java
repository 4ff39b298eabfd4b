/*
 * Plain holder for an IMAP connection status change: the event text, a status code and a
 * description, all public fields.
 */
package teltetix;

import java.util.EventObject;

public class ImapConnectionStatusEvent extends EventObject {

  public String connectionEvent = null;
  public int statusCode = 0;
  public String description = null;
  public ImapConnectionStatusEvent(Object source) {
    super(source);
  }
}
