/*
 * Gives ImapEventListener a do-nothing implementation: each of its eleven methods has an empty
 * body, so a subclass overrides only the events it cares about.
 */
package teltetix;

public class DefaultImapEventListener implements ImapEventListener {
  public void connectionStatus(ImapConnectionStatusEvent e) {};
  public void endTransfer(ImapEndTransferEvent e) {};
  /**
   * An error passed here is dropped unless a subclass overrides this method.
   */
  public void error(ImapErrorEvent e) {};
  public void header(ImapHeaderEvent e) {};
  public void mailboxACL(ImapMailboxACLEvent e) {};
  public void mailboxList(ImapMailboxListEvent e) {};
  public void messageInfo(ImapMessageInfoEvent e) {};
  public void messagePart(ImapMessagePartEvent e) {};
  public void PITrail(ImapPITrailEvent e) {};
  public void startTransfer(ImapStartTransferEvent e) {};
  public void transfer(ImapTransferEvent e) {};
}
