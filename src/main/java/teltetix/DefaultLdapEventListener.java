/*
 * Gives LdapEventListener a do-nothing implementation: each of its ten methods has an empty body,
 * so a subclass overrides only the events it cares about.
 */
package teltetix;

public class DefaultLdapEventListener implements LdapEventListener {
  public void connected(LdapConnectedEvent e) {};
  public void connectionStatus(LdapConnectionStatusEvent e) {};
  public void disconnected(LdapDisconnectedEvent e) {};
  /**
   * An error passed here is dropped unless a subclass overrides this method.
   */
  public void error(LdapErrorEvent e) {};
  public void extendedResponse(LdapExtendedResponseEvent e) {};
  public void result(LdapResultEvent e) {};
  public void searchComplete(LdapSearchCompleteEvent e) {};
  public void searchPage(LdapSearchPageEvent e) {};
  public void searchResult(LdapSearchResultEvent e) {};
  public void searchResultReference(LdapSearchResultReferenceEvent e) {};
}
