/*
 * Event carrying one protocol text fragment and an integer direction for it.
 */
package teltetix;

import java.util.EventObject;

public class XmppPITrailEvent extends EventObject {

  public int direction;
  public String pi;

  public XmppPITrailEvent(Object source) {
    super(source);
    direction = 0;
    // direction starts at 0 and pi at null until assigned.
    pi = null;

  }

}
