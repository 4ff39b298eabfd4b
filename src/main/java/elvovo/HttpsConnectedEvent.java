package elvovo;

import java.util.EventObject;

/**
 * Filled field by field in Https.fireConnected, then delivered.
 */
public class HttpsConnectedEvent extends EventObject {
  public int statusCode = 0;
  public String description = null;

  public HttpsConnectedEvent(Object source) {
    super(source);
  }
}
