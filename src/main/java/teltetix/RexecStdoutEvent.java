package teltetix;

import java.util.EventObject;

/**
 * An event of the Rexec protocol; no component here fires it, so it holds no fields.
 */
public class RexecStdoutEvent extends EventObject {

  /**
   * Passes the source to EventObject, which rejects a null source.
   */
  public RexecStdoutEvent(Object source) {
    super(source);
  }
}
