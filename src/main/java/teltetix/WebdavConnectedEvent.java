/*
 * Connected data: a status code and a description, which start as zero and null.
 */
package teltetix;

import java.util.EventObject;

public class WebdavConnectedEvent extends EventObject {
  public int statusCode = 0;
  public String description = null;
  public WebdavConnectedEvent(Object source) {super(source);}
}
