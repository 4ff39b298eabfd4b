package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of one Comment event; Xmlp.fireComment fills them in.
 */
public class XmlpCommentEvent extends EventObject {

  /**
   * Null until Xmlp.fireComment sets the comment text.
   */
  public String text = null;

  public XmlpCommentEvent(Object source) {
    super(source);
  }
}
