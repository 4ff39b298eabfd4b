package teltetix;

import TalvoLio.StringTriple;
import TalvoLio.XmlException;

/**
 * Public wrapper over StringTriple; every accessor reads or writes the wrapped field directly.
 */
public class SOAPParam implements Cloneable {

  // The wrapped parameter data.
  public StringTriple param = null;

  public SOAPParam() { param = new StringTriple(); }
  public SOAPParam(String name, String value) { param = new StringTriple(name, value); }
  /**
   * Wraps target as given without copying, so this object and the caller share it.
   */
  public SOAPParam(StringTriple target) { param = target; }

  public String getAttrs() {
    return param.third;
  }
  /**
   * Any XmlException is rethrown as TelteTixException, so callers handle a single exception type.
   */
  public void setAttrs(String value) throws TelteTixException {
    try {
      param.third = value;
    } catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getName() {
    return param.first;
  }
  public void setName(String value) throws TelteTixException {
    try {
      param.first = value;
    } catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public String getValue() {
    return param.second;
  }
  public void setValue(String value) throws TelteTixException {
    try {
      param.second = value;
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
      return new SOAPParam((StringTriple)param.clone());
    } catch (Exception e) {
      return null;
    }
  }
}
