package teltetix;

import java.util.EventObject;

/**
 * Carries one error reported by the component; the component fills in the fields.
 */
public class McastErrorEvent extends EventObject {

  /**
   * Zero is only the default until the component sets it.
   */
  public int errorCode = 0;
  public String description = null;

  public McastErrorEvent(Object source) {
    super(source);
  }
}
