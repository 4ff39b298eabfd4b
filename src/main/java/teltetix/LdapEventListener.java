package teltetix;

import java.util.EventListener;

/**
   Used to listen for events from the <b>Ldap</b> class.
<p>The primary function of the <b>LdapEventListener</b> interface is to
convey notifications of events from the class. Each class that
implements this interface will execute one or more methods of the
<b>LdapEventListener</b> in order to notify the listener of
particular events.</p>
**/

public interface LdapEventListener extends EventListener {

  /**
   * Ten callbacks, each with its own event type, and all of them must be implemented. The search
   * callbacks cover per-entry results, referrals, pages and completion.
   */
  void connected(LdapConnectedEvent arg0);

  void connectionStatus(LdapConnectionStatusEvent arg0);

  void disconnected(LdapDisconnectedEvent arg0);

  void error(LdapErrorEvent arg0);

  void extendedResponse(LdapExtendedResponseEvent arg0);

  void result(LdapResultEvent arg0);

  void searchComplete(LdapSearchCompleteEvent arg0);

  /**
   * The handler can set cancelSearch on the event it receives.
   */
  void searchPage(LdapSearchPageEvent arg0);

  void searchResult(LdapSearchResultEvent arg0);

  void searchResultReference(LdapSearchResultReferenceEvent arg0);

}
