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
  void connected(LdapConnectedEvent event);

  void connectionStatus(LdapConnectionStatusEvent event);

  void disconnected(LdapDisconnectedEvent event);

  void error(LdapErrorEvent event);

  void extendedResponse(LdapExtendedResponseEvent event);

  void result(LdapResultEvent event);

  void searchComplete(LdapSearchCompleteEvent event);

  /**
   * The handler can set cancelSearch on the event it receives.
   */
  void searchPage(LdapSearchPageEvent event);

  void searchResult(LdapSearchResultEvent event);

  void searchResultReference(LdapSearchResultReferenceEvent event);

}
