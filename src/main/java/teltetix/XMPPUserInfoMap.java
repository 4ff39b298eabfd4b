package teltetix;

import TalvoLio.ConvertingMap;
import TalvoLio.XmppUserInfoData;

import java.util.Map;

/**
 * Map view that stores XmppUserInfoData values and hands out XMPPUserInfo wrappers.
 */
public final class XMPPUserInfoMap extends ConvertingMap {
  public XMPPUserInfoMap(Map m, boolean prot) {
    super(m, prot);
  }

  public Object wrap(Object o) {
    if (o instanceof XMPPUserInfo)
      return o;
    else
      return new XMPPUserInfo((XmppUserInfoData) o);
  }

  /**
   * Accepts either form. Anything that is neither type fails with a ClassCastException.
   */
  public Object unwrap(Object o) {
    if (o instanceof XmppUserInfoData)
      return o;
    else
      return ((XMPPUserInfo) o).userInfo;
  }

  /**
   * Looks up by key. The cast fails if the stored value is not an XMPPUserInfo.
   */
  public XMPPUserInfo item(Object o) {
     return (XMPPUserInfo)get(o);
  }
}
