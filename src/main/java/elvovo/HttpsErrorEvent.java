package elvovo;

import java.util.EventObject;

/**
 * Filled in Https.fireError; errorCode stays 0 until set.
 */
public class HttpsErrorEvent extends EventObject {
  public int errorCode = 0;
  public String description = null;

  public HttpsErrorEvent(Object source) {
    super(source);
  }
}
