package teltetix;

import TalvoLio.XmlException;
import TalvoLio.XmppUserInfoData;

/**
 * Wrapper around a single field and value pair held in XmppUserInfoData.
 */
public class XMPPUserInfo implements Cloneable {

  public XmppUserInfoData userInfo = null;
  public XMPPUserInfo() {
    userInfo = new XmppUserInfoData();
  }

  /**
   * The two arguments are passed straight through to the XmppUserInfoData constructor.
   */
  public XMPPUserInfo(String featureName, String featureValue) {
    userInfo = new XmppUserInfoData(featureName, featureValue);
  }

  /**
   * Keeps the given object itself, so setters change the shared data.
   */
  public XMPPUserInfo(XmppUserInfoData w) {
    userInfo = w;
  }

  public String getField() {
     return userInfo.field;
  }

  /**
   * Any XmlException from the assignment is passed to callers as an TelteTixException.
   */
  public void setField(String val) throws TelteTixException {
    try {
       userInfo.field = val;
      } catch (XmlException e) {
        throw new TelteTixException(e);
    }
  }

  public String getValue() {
     return userInfo.value;
  }

  /**
   * Any XmlException here is likewise rethrown as an TelteTixException.
   */
  public void setValue(String val) throws TelteTixException {
    try {
       userInfo.value = val;
      } catch (XmlException e) {
        throw new TelteTixException(e);
    }
  }

  /**
   * Returns null instead of throwing if the inner clone fails.
   */
  public Object clone() {
    try {
      return new XMPPUserInfo((XmppUserInfoData) userInfo.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
