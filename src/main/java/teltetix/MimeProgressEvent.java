package teltetix;

import java.util.EventObject;

/**
 * Carries one progress step; the component fills in the fields.
 */
public class MimeProgressEvent extends EventObject {

  /**
   * Reads 0 until the component fills in the actual step.
   */
  public int percentDone = 0;

  public MimeProgressEvent(Object source) {
    super(source);
  }
}
