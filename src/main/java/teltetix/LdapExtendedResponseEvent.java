package teltetix;

import java.util.EventObject;

/**
  Fired when an ExtendedResponse is received from the LDAP server.

**/
public class LdapExtendedResponseEvent extends EventObject {

  public int messageId;
  public String DN;
  public int resultCode;
  public String description;
  public String responseName;
  public byte[] responseValue;

  /**
   * responseValue holds raw bytes and stays null until set. messageId ties the response to its
   * request.
   */
  public LdapExtendedResponseEvent(Object source) {
    super(source);
    messageId = 0;
    DN = null;
    resultCode = 0;
    description = null;
    responseName = null;
    responseValue = null;
  }
}
