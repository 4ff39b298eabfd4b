/*
 * Event carrying an error code and text description for a reported failure.
 */
package teltetix;

import java.util.EventObject;

public class XmppErrorEvent extends EventObject {

  public int errorCode;
  public String description;

  public XmppErrorEvent(Object source) {
    super(source);
    errorCode = 0;
    // Starts at 0 and null; the firer assigns the actual values.
    description = null;

  }

}
