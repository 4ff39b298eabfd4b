/*
 * Disconnected data: a status code and a description, which start as zero and null.
 */
package teltetix;

import java.util.EventObject;

public class WebdavDisconnectedEvent extends EventObject {
  public int statusCode = 0;
  public String description = null;
  public WebdavDisconnectedEvent(Object source) {super(source);}
}
