package teltetix;

import java.util.EventObject;

public class WebdavHeaderEvent extends EventObject {
 
  /**
   * Fields start at null, false or zero and are filled in after construction.
   */
  public WebdavHeaderEvent(Object source) {

    super(source);

  }

  /*
   * Fired when a header is parsed.
   */

  public String field = null;

  /*
   * The name of the header field being returned.
   */

  public String value = null;

  /*
   * The value of the header field being returned.
   */

}
