package elvovo;

import java.util.EventObject;

/**
 * Filled by Filemailers.fireConnectionStatus; a fresh instance is built per callback.
 */
public class FilemailersConnectionStatusEvent extends EventObject {
  public String connectionEvent = null;
  public int statusCode = 0;
  public String description = null;

  public FilemailersConnectionStatusEvent(Object source) {
    super(source);
  }
}
