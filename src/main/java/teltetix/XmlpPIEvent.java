package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of one PI event; Xmlp.firePI fills them in.
 */
public class XmlpPIEvent extends EventObject {

  /**
   * Null until Xmlp.firePI sets the text.
   */
  public String text = null;

  public XmlpPIEvent(Object source) {
    super(source);
  }
}
