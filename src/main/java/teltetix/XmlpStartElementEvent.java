package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of one StartElement event; Xmlp.fireStartElement fills them in.
 */
public class XmlpStartElementEvent extends EventObject {

  /**
   * isEmpty reads false unless the component sets it after construction.
   */
  public String namespace = null;
  public String element = null;
  public String QName = null;
  public boolean isEmpty = false;

  public XmlpStartElementEvent(Object source) {
    super(source);
  }
}
