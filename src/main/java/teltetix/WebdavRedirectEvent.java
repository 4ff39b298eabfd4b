package teltetix;

import java.util.EventObject;

/**
 * A listener sets accept to decide whether the redirect is followed.
 */
public class WebdavRedirectEvent extends EventObject {
 
  public WebdavRedirectEvent(Object source) {

    super(source);

  }

  /*
   * Fired when a redirect is received from the remote host.
   */

  public String location = null;

  /*
   * The new URL as received in the Location header.
   */

  public boolean accept = false;

  /*
   * Determines whether the component follows the redirect.
   */

}
