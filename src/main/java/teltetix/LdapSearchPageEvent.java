package teltetix;

import java.util.EventObject;

/**
  Fired for each search page returned by the LDAP server.

**/
public class LdapSearchPageEvent extends EventObject {

  public int messageId;
  public String DN;
  public int resultCode;
  public String description;
  public boolean cancelSearch;

  /**
   * cancelSearch starts false. A handler that sets it to true is asking for the search to stop.
   */
  public LdapSearchPageEvent(Object source) {
    super(source);
    messageId = 0;
    DN = null;
    resultCode = 0;
    description = null;
    cancelSearch = false;
  }
}
