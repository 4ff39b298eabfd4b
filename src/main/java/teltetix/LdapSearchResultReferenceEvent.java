package teltetix;

import java.util.EventObject;

/**
  Fired when a SearchResultReference is received from the LDAP server.

**/
public class LdapSearchResultReferenceEvent extends EventObject {

  public int messageId;
  public String ldapUrl;

  /**
   * messageId ties this referral to its search. ldapUrl stays null until it is filled in.
   */
  public LdapSearchResultReferenceEvent(Object source) {
    super(source);
    messageId = 0;
    ldapUrl = null;
  }
}
