package elvovo;

import java.util.EventObject;

/**
 * Filled by Filemailers.fireError with the engine's code and description.
 */
public class FilemailersErrorEvent extends EventObject {
  public int errorCode = 0;
  public String description = null;

  public FilemailersErrorEvent(Object source) {
    super(source);
  }
}
