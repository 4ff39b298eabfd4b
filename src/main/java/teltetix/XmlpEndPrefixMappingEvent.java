package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of one EndPrefixMapping event; Xmlp.fireEndPrefixMapping fills them in.
 */
public class XmlpEndPrefixMappingEvent extends EventObject {

  /**
   * Null until Xmlp.fireEndPrefixMapping sets the prefix.
   */
  public String prefix = null;

  public XmlpEndPrefixMappingEvent(Object source) {
    super(source);
  }
}
