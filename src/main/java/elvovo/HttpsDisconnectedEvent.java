package elvovo;

import java.util.EventObject;

/**
 * Filled in Https.fireDisconnected from the engine's code and text.
 */
public class HttpsDisconnectedEvent extends EventObject {
  public int statusCode = 0;
  public String description = null;

  public HttpsDisconnectedEvent(Object source) {
    super(source);
  }
}
