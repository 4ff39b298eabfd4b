package teltetix;

import java.util.EventObject;

/**
 * An event of the Imap protocol; no component here fires it, so it holds no fields.
 */
public class ImapMessageInfoEvent extends EventObject {

  /**
   * EventObject rejects a null source, so one must always be given.
   */
  public ImapMessageInfoEvent(Object source) {
    super(source);
  }
}
