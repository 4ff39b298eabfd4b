package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of one Meta event; Xmlp.fireMeta fills them in.
 */
public class XmlpMetaEvent extends EventObject {

  /**
   * Null until Xmlp.fireMeta sets the text.
   */
  public String text = null;

  public XmlpMetaEvent(Object source) {
    super(source);
  }
}
