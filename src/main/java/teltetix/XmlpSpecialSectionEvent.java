package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of one SpecialSection event; Xmlp.fireSpecialSection fills them in.
 */
public class XmlpSpecialSectionEvent extends EventObject {

  /**
   * Both stay null until Xmlp.fireSpecialSection fills them in.
   */
  public String sectionId = null;
  public String text = null;

  public XmlpSpecialSectionEvent(Object source) {
    super(source);
  }
}
