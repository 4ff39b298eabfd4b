package teltetix;

import java.util.EventObject;

/**
 * Carries one signal that the component is ready to send; it has no fields.
 */
public class McastReadyToSendEvent extends EventObject {

  /**
   * No fields, so handlers learn only which component is ready.
   */
  public McastReadyToSendEvent(Object source) {
    super(source);
  }
}
