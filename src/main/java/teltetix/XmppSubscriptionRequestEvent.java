/*
 * Event for an incoming subscription request; the listener can set the public accept field.
 */
package teltetix;

import java.util.EventObject;

public class XmppSubscriptionRequestEvent extends EventObject {

  public String from;
  public String domain;
  public boolean accept;

  public XmppSubscriptionRequestEvent(Object source) {
    super(source);
    from = null;
    domain = null;
    // accept starts false, so a listener that leaves it unchanged does not set it to true.
    accept = false;

  }

}
