/*
 * Reports an element's end by namespace, local name and qualified name, plus an isEmpty flag;
 * these default to null and false.
 */
package teltetix;

import java.util.EventObject;

public class RestEndElementEvent extends EventObject {
  // Methods
  public RestEndElementEvent(Object source) {
    super(source);
  }

  // Fields
  public String namespace;
  public String element;
  public String QName;
  public boolean isEmpty;

  {
    namespace = null;
    element = null;
    QName = null;
    isEmpty = false;
  }
}
