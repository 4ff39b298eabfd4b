package elvovo;

import java.util.EventObject;

/**
 * Filled by Ftps.fireConnectionStatus on connect and on disconnect with code 0.
 */
public class FtpsConnectionStatusEvent extends EventObject {
  public String connectionEvent = null;
  public int statusCode = 0;
  public String description = null;

  public FtpsConnectionStatusEvent(Object source) {
    super(source);
  }
}
