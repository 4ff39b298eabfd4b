package teltetix;

import java.util.EventObject;

/**
 * Carries one signal that the component is ready to send; it has no fields.
 */
public class IpportReadyToSendEvent extends EventObject {

  /**
   * EventObject rejects a null source, so one must always be given.
   */
  public IpportReadyToSendEvent(Object source) {
    super(source);
  }
}
