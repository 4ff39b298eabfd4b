/*
 * Callbacks for IMAP events: each method takes its own event type, in the same listener style as
 * HttpEventListener, covering transfers, headers, errors, mailbox and message data.
 */
package teltetix;

import java.util.EventListener;

public interface ImapEventListener extends EventListener {

  void connectionStatus(ImapConnectionStatusEvent event);

  void endTransfer(ImapEndTransferEvent event);

  void error(ImapErrorEvent event);

  void header(ImapHeaderEvent event);

  void mailboxACL(ImapMailboxACLEvent event);

  void mailboxList(ImapMailboxListEvent event);

  void messageInfo(ImapMessageInfoEvent event);

  void messagePart(ImapMessagePartEvent event);

  void PITrail(ImapPITrailEvent event);

  void startTransfer(ImapStartTransferEvent event);

  void transfer(ImapTransferEvent event);

}
