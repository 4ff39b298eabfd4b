package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of one StartPrefixMapping event; Xmlp.fireStartPrefixMapping fills them in.
 */
public class XmlpStartPrefixMappingEvent extends EventObject {

  /**
   * Both stay null until Xmlp.fireStartPrefixMapping fills them in.
   */
  public String prefix = null;
  public String URI = null;

  public XmlpStartPrefixMappingEvent(Object source) {
    super(source);
  }
}
