package elvovo;

import java.util.EventObject;

/**
 * Cookie attributes filled one by one in Https.fireSetCookie.
 */
public class HttpsSetCookieEvent extends EventObject {
  public String name = null;
  public String value = null;
  public String expires = null;
  public String domain = null;
  public String path = null;
  public boolean secure = false;

  public HttpsSetCookieEvent(Object source) {
    super(source);
  }
}
