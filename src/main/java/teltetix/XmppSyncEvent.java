package teltetix;

import java.util.EventObject;

/**
 * Event with no data of its own; only its source identifies where it came from.
 */
public class XmppSyncEvent extends EventObject {

  public XmppSyncEvent(Object source) {
    super(source);

  }

}
