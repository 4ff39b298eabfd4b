package elvovo;

import java.util.EventObject;

/**
 * Filled in Https.onStatus with the engine's SSL status message.
 */
public class HttpsSSLStatusEvent extends EventObject {
  public String message = null;

  public HttpsSSLStatusEvent(Object source) {
    super(source);
  }
}
