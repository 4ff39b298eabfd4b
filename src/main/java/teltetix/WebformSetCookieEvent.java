package teltetix;

import java.util.EventObject;

/**
 * Carries one cookie sent by the server; the component fills in the fields.
 */
public class WebformSetCookieEvent extends EventObject {

  public String name = null;
  public String value = null;
  public String expires = null;
  public String domain = null;
  public String path = null;
  /**
   * secure is false until set, so an unset flag reads as not secure.
   */
  public boolean secure = false;

  public WebformSetCookieEvent(Object source) {
    super(source);
  }
}
