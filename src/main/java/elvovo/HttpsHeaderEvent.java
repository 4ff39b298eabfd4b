package elvovo;

import java.util.EventObject;

/**
 * One header field and its value, filled in Https.fireHeader.
 */
public class HttpsHeaderEvent extends EventObject {
  public String field = null;
  public String value = null;

  public HttpsHeaderEvent(Object source) {
    super(source);
  }
}
