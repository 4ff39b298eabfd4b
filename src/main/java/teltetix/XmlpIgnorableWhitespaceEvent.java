package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of one IgnorableWhitespace event; Xmlp.fireIgnorableWhitespace fills them in.
 */
public class XmlpIgnorableWhitespaceEvent extends EventObject {

  /**
   * Null until Xmlp.fireIgnorableWhitespace sets the text.
   */
  public String text = null;

  public XmlpIgnorableWhitespaceEvent(Object source) {
    super(source);
  }
}
