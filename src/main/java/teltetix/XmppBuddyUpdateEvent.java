/*
 * Event carrying the index of a buddy entry whose data was updated.
 */
package teltetix;

import java.util.EventObject;

public class XmppBuddyUpdateEvent extends EventObject {

  public int buddyIdx;

  public XmppBuddyUpdateEvent(Object source) {
    super(source);
    // Index starts at 0 until the firer sets it.
    buddyIdx = 0;

  }

}
