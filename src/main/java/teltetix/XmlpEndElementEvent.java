package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of one EndElement event; Xmlp.fireEndElement fills them in.
 */
public class XmlpEndElementEvent extends EventObject {

  public String namespace = null;
  public String element = null;
  public String QName = null;
  /**
   * isEmpty reads false unless the component sets it after construction.
   */
  public boolean isEmpty = false;

  public XmlpEndElementEvent(Object source) {
    super(source);
  }
}
