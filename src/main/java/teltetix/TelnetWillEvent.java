package teltetix;

import java.util.EventObject;

/**
 * An event of the Telnet protocol; no component here fires it, so it holds no fields.
 */
public class TelnetWillEvent extends EventObject {

  /**
   * Passes the source to EventObject, which rejects a null source.
   */
  public TelnetWillEvent(Object source) {
    super(source);
  }
}
