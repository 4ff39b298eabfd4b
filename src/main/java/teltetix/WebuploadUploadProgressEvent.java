package teltetix;

import java.util.EventObject;

/**
 * Carries one upload progress step; the component fills in the fields.
 */
public class WebuploadUploadProgressEvent extends EventObject {

  /**
   * Reads 0 until the component fills in the actual step.
   */
  public int percentDone = 0;

  public WebuploadUploadProgressEvent(Object source) {
    super(source);
  }
}
