package elvovo;

import java.util.EventObject;

/**
 * Filled by Filemailers.onStatus with the engine's SSL status text.
 */
public class FilemailersSSLStatusEvent extends EventObject {
  public String message = null;

  public FilemailersSSLStatusEvent(Object source) {
    super(source);
  }
}
