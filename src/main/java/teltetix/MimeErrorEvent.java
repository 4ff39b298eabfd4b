package teltetix;

import java.util.EventObject;

/**
  Information about errors during data delivery.

**/
public class MimeErrorEvent extends EventObject {

  public int errorCode;
  public String description;

  /**
   * The code stays zero and the description null until the firing code fills them in.
   */
  public MimeErrorEvent(Object source) {
    super(source);
    errorCode = 0;
    description = null;
  }
}
