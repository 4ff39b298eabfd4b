package teltetix;

import TalvoLio.EnumField;
import TalvoLio.XmlException;

/**
 * Public wrapper over EnumField; every accessor reads or writes the wrapped field directly.
 */
public class SOAPParam implements Cloneable {

  // The wrapped parameter data.
  public EnumField param = null;

  public SOAPParam() { param = new EnumField(); }
  public SOAPParam(String name, String value) { param = new EnumField(name, value); }
  /**
   * Wraps target as given without copying, so this object and the caller share it.
   */
  public SOAPParam(EnumField target) { param = target; }

  public String getAttrs() {
    return param.attrs;
  }
  /**
   * Any XmlException is rethrown as TelteTixException, so callers handle a single exception type.
   */
  public void setAttrs(String value) throws TelteTixException {
    try {
      param.attrs = value;
    } catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getName() {
    return param.name;
  }
  public void setName(String value) throws TelteTixException {
    try {
      param.name = value;
    } catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getValue() {
    return param.value;
  }
  public void setValue(String value) throws TelteTixException {
    try {
      param.value = value;
    } catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Deep-copies the wrapped field so the clone shares no state; returns null instead of throwing
   * if the copy fails.
   */
  public Object clone() {
    try {
      return new SOAPParam((EnumField)param.clone());
    } catch (Exception e) {
      return null;
    }
  }
}
