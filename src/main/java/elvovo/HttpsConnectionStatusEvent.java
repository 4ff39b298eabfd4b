package elvovo;

import java.util.EventObject;

/**
 * Filled in Https.fireConnectionStatus; description stays null until set.
 */
public class HttpsConnectionStatusEvent extends EventObject {
  public String connectionEvent = null;
  public int statusCode = 0;
  public String description = null;

  public HttpsConnectionStatusEvent(Object source) {
    super(source);
  }
}
