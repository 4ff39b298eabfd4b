package teltetix;

import TalvoLio.XmlException;
import TalvoLio.PresenceEntry;

/**
 * Wrapper around PresenceEntry. Only the group and nick name can be set. The id, real name and
 * subscription are read-only.
 */
public class XMPPBuddy implements Cloneable {

  public PresenceEntry buddy = null;

  /**
   * These are the possible values returned by getSubscription.
   */
  public static final int

  stNone = 0,

  stTo = 1,

  stFrom = 2,

  stBoth = 3,

  stRemove = 4

  ;


  public XMPPBuddy() {
    buddy = new PresenceEntry();
  }

  /**
   * Keeps the given object itself, so setters change the shared buddy data.
   */
  public XMPPBuddy(PresenceEntry w) {
    buddy = w;
  }

  public String getGroup() {
     return buddy.category;
  }

  /**
   * Any XmlException from the assignment is passed to callers as an TelteTixException.
   */
  public void setGroup(String val) throws TelteTixException {
    try {
       buddy.category = val;
      } catch (XmlException e) {
        throw new TelteTixException(e);
    }
  }

  /**
   * The id comes from a method call, not a field read like the other getters.
   */
  public String getId() {
    return buddy.getLocation();
  }

  public String getNickName() {
     return buddy.label;
  }

  public void setNickName(String val) throws TelteTixException {
    try {
       buddy.label = val;
      } catch (XmlException e) {
        throw new TelteTixException(e);
    }
  }

  public String getRealName() {
     return buddy.note;
  }

  public int getSubscription() {
     return buddy.state;
  }

  /**
   * Returns null instead of throwing if the inner clone fails.
   */
  public Object clone() {
    try {
      return new XMPPBuddy((PresenceEntry) buddy.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
