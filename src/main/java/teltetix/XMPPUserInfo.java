package teltetix;

import TalvoLio.XmlException;
import TalvoLio.Attribute;

/**
 * Wrapper around a single field and value pair held in Attribute.
 */
public class XMPPUserInfo implements Cloneable {

  public Attribute userInfo = null;
  public XMPPUserInfo() {
    userInfo = new Attribute();
  }

  /**
   * The two arguments are passed straight through to the Attribute constructor.
   */
  public XMPPUserInfo(String featureName, String featureValue) {
    userInfo = new Attribute(featureName, featureValue);
  }

  /**
   * Keeps the given object itself, so setters change the shared data.
   */
  public XMPPUserInfo(Attribute w) {
    userInfo = w;
  }

  public String getField() {
     return userInfo.name;
  }

  /**
   * Any XmlException from the assignment is passed to callers as an TelteTixException.
   */
  public void setField(String val) throws TelteTixException {
    try {
       userInfo.name = val;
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
      return new XMPPUserInfo((Attribute) userInfo.clone());
    } catch (Exception ex) {
      return null;
    }
  }
}
