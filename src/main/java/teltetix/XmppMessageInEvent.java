/*
 * Event describing an incoming message: sender parts, type code, subject, thread, plain and HTML
 * bodies, and any leftover content in other.
 */
package teltetix;

import java.util.EventObject;

public class XmppMessageInEvent extends EventObject {

  public String messageId;
  public String from;
  public String domain;
  public String resource;
  /**
   * Numeric message type; starts at 0 until set by the firer.
   */
  public int messageType;
  public String subject;
  public String messageThread;
  public String messageText;
  public String messageHTML;
  public String other;

  public XmppMessageInEvent(Object source) {
    super(source);
    messageId = null;
    from = null;
    domain = null;
    resource = null;
    messageType = 0;
    subject = null;
    messageThread = null;
    messageText = null;
    messageHTML = null;
    // Every string field starts null and stays null unless the firer sets it.
    other = null;

  }

}
