package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of one Characters event; Xmlp.fireCharacters fills them in.
 */
public class XmlpCharactersEvent extends EventObject {

  /**
   * Raw bytes, not a String; null until Xmlp.fireCharacters sets them.
   */
  public byte[] text = null;

  public XmlpCharactersEvent(Object source) {
    super(source);
  }
}
