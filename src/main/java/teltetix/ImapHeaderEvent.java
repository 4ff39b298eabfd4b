/*
 * One IMAP header field and its value, carried as public fields that start as null.
 */
package teltetix;

import java.util.EventObject;

public class ImapHeaderEvent extends EventObject {

  public String field = null;
  public String value = null;
  public ImapHeaderEvent(Object source) {
    super(source);
  }
}
