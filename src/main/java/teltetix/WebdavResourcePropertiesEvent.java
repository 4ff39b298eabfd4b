package teltetix;

import java.util.EventObject;

public class WebdavResourcePropertiesEvent extends EventObject {
 
  /**
   * Both fields start null until they are filled in after construction.
   */
  public WebdavResourcePropertiesEvent(Object source) {

    super(source);

  }

  /*
   * Carries the properties of a single resource.
   */

  public String resourceURI = null;

  /*
   * The resource URI.
   */

  public String resourceProperties = null;

  /*
   * The properties of the resource.
   */

}
