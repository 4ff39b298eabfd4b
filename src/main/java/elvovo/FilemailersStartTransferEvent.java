package elvovo;

import java.util.EventObject;

/**
 * Filled by Filemailers.fireStartTransfer with the direction the engine reports.
 */
public class FilemailersStartTransferEvent extends EventObject {
  public int direction = 0;

  public FilemailersStartTransferEvent(Object source) {
    super(source);
  }
}
