package teltetix;

import java.util.EventObject;

/**
 * An event of the Rshell protocol; no component here fires it, so it holds no fields.
 */
public class RshellStdoutEvent extends EventObject {

  /**
   * Passes the source to EventObject, which rejects a null source.
   */
  public RshellStdoutEvent(Object source) {
    super(source);
  }
}
