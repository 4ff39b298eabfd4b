package elvovo;

import java.util.EventObject;

public class HttpsRedirectEvent extends EventObject {
  public String location = null;
  /**
   * Starts as the engine's value; what remains after redirect is returned.
   */
  public boolean accept = false;

  public HttpsRedirectEvent(Object source) {
    super(source);
  }
}
