package teltetix;

import TalvoLio.XmlException;
import TalvoLio.XmppBuddyData;

/**
 * Wrapper around XmppBuddyData. Only the group and nick name can be set. The id, real name and
 * subscription are read-only.
 */
public class XMPPBuddy implements Cloneable {

  public XmppBuddyData buddy = null;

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
    buddy = new XmppBuddyData();
  }

  /**
   * Keeps the given object itself, so setters change the shared buddy data.
   */
  public XMPPBuddy(XmppBuddyData w) {
    buddy = w;
  }

  public String getGroup() {
     return buddy.group;
  }

  /**
   * Any XmlException from the assignment is passed to callers as an TelteTixException.
   */
  public void setGroup(String val) throws TelteTixException {
    try {
       buddy.group = val;
      } catch (XmlException e) {
        throw new TelteTixException(e);
    }
  }

  /**
   * The id comes from a method call, not a field read like the other getters.
   */
  public String getId() {
    return buddy.getId();
  }

  public String getNickName() {
     return buddy.nickName;
  }

  public void setNickName(String val) throws TelteTixException {
    try {
       buddy.nickName = val;
      } catch (XmlException e) {
        throw new TelteTixException(e);
    }
  }

  public String getRealName() {
     return buddy.realName;
  }

  public int getSubscription() {
     return buddy.subscription;
  }

  /**
   * Returns null instead of throwing if the inner clone fails.
   */
  public Object clone() {
    try {
      return new XMPPBuddy((XmppBuddyData) buddy.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
