package teltetix;

import java.util.EventObject;

public class WebdavSetCookieEvent extends EventObject {
 
  /**
   * Each Set-Cookie header yields one event carrying that cookie's attributes.
   */
  public WebdavSetCookieEvent(Object source) {

    super(source);

  }

  /*
   * Fired when the server sends a Set-Cookie header.
   */

  public String name = null;

  /*
   * The name of the cookie being set.
   */

  public String value = null;

  /*
   * The value associated with the cookie.
   */

  public String expires = null;

  /*
   * The expiry date of the cookie.
   */

  public String domain = null;

  /*
   * The domain for which the cookie is valid.
   */

  public String path = null;

  /*
   * The path for which the cookie is valid.
   */

  public boolean secure = false;

  /*
   * Whether the cookie should be sent over secure channels.
   */

}
