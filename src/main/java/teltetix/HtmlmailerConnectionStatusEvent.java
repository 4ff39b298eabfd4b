package teltetix;

import java.util.EventObject;

/**
 * Carries one connection status change; the component fills in the fields.
 */
public class HtmlmailerConnectionStatusEvent extends EventObject {

  /**
   * connectionEvent and description stay null and statusCode 0 unless the component sets them.
   */
  public String connectionEvent = null;
  public int statusCode = 0;
  public String description = null;

  public HtmlmailerConnectionStatusEvent(Object source) {
    super(source);
  }
}
