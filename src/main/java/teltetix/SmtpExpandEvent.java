package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of one Expand event; Smtp.fireExpand fills them in.
 */
public class SmtpExpandEvent extends EventObject {

  /**
   * Null until Smtp.fireExpand sets the expanded address.
   */
  public String address = null;

  public SmtpExpandEvent(Object source) {
    super(source);
  }
}
