package elvovo;

import java.util.EventObject;

/**
 * Filled by Filemailers.fireEndTransfer with the direction the engine reports.
 */
public class FilemailersEndTransferEvent extends EventObject {
  public int direction = 0;

  public FilemailersEndTransferEvent(Object source) {
    super(source);
  }
}
