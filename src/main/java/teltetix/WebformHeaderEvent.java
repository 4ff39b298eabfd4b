package teltetix;

import java.util.EventObject;

/**
 * Carries one header field; the component fills in the fields.
 */
public class WebformHeaderEvent extends EventObject {

  /**
   * Both stay null until the component fills in one header.
   */
  public String field = null;
  public String value = null;

  public WebformHeaderEvent(Object source) {
    super(source);
  }
}
