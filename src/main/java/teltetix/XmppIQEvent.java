/*
 * Event carrying raw IQ stanza text plus its id and type attributes.
 */
package teltetix;

import java.util.EventObject;

public class XmppIQEvent extends EventObject {

  public String iq;
  public String id;
  public String type;

  public XmppIQEvent(Object source) {
    super(source);
    iq = null;
    id = null;
    // All three fields start null until the firer fills them.
    type = null;

  }

}
