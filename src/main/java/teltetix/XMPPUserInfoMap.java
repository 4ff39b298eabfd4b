/*
 * Map built on ConvertingMap whose value methods convert between Attribute and XMPPUserInfo,
 * letting objects already of the target type pass through; keys are left untouched by these
 * methods, and item casts get's result to XMPPUserInfo.
 */
package teltetix;

import TalvoLio.ConvertingMap;
import TalvoLio.Attribute;

import java.util.Map;

/**
 * Map view that stores Attribute values and hands out XMPPUserInfo wrappers.
 */
public final class XMPPUserInfoMap extends ConvertingMap {
  public XMPPUserInfoMap(Map m, boolean prot) {
    super(m, prot);
  }

  public Object wrapValue(Object o) {
    if (o instanceof XMPPUserInfo)
      return o;
    else
      return new XMPPUserInfo((Attribute) o);
  }

  public Object unwrapValue(Object o) {
    if (o instanceof Attribute)
      return o;
    else
      return ((XMPPUserInfo) o).userInfo;
  }

  public XMPPUserInfo item(Object o) {
     return (XMPPUserInfo)get(o);
  }
}
