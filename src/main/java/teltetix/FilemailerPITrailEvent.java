package teltetix;

import java.util.EventObject;

/**
 * Carries one protocol interface trail line; the component fills in the fields.
 */
public class FilemailerPITrailEvent extends EventObject {

  /**
   * direction stays 0 and message null until the component sets them.
   */
  public int direction = 0;
  public String message = null;

  public FilemailerPITrailEvent(Object source) {
    super(source);
  }
}
