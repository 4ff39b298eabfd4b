/*
 * Mailbox ACL entry holder: the mailbox name, the user and the rights string, each null until set.
 */
package teltetix;

import java.util.EventObject;

public class ImapMailboxACLEvent extends EventObject {

  public String mailbox = null;
  public String user = null;
  public String rights = null;
  public ImapMailboxACLEvent(Object source) {
    super(source);
  }
}
