package teltetix;

import java.util.EventObject;

/**
 * Carries one chunk of received data; the component fills in the fields.
 */
public class TelnetDataInEvent extends EventObject {

  /**
   * Null until the component fills it in after construction.
   */
  public byte[] text = null;
  public boolean EOL = false;

  public TelnetDataInEvent(Object source) {
    super(source);
  }
}
