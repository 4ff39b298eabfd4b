package teltetix;

import java.util.EventObject;

/**
 * Carries one listed mailbox; the component fills in the fields.
 */
public class ImapMailboxListEvent extends EventObject {

  /**
   * mailbox, separator and flags stay null until the component sets them.
   */
  public String mailbox = null;
  public String separator = null;
  public String flags = null;

  public ImapMailboxListEvent(Object source) {
    super(source);
  }
}
