package elvovo;

import java.util.EventObject;

/**
 * Filled in Https.fireStatus with the version, code and description.
 */
public class HttpsStatusEvent extends EventObject {
  public String HTTPVersion = null;
  public int statusCode = 0;
  public String description = null;

  public HttpsStatusEvent(Object source) {
    super(source);
  }
}
