/*
 * Carries the direction of a finished Webdav transfer, zero until it is set.
 */
package teltetix;

import java.util.EventObject;

public class WebdavEndTransferEvent extends EventObject {
  public int direction = 0;
  public WebdavEndTransferEvent(Object source) {super(source);}
}
