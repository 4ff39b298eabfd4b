package teltetix;

import java.util.EventObject;

/**
 * An event of the Ldap protocol; no component here fires it, so it holds no fields.
 */
public class LdapSearchResultEvent extends EventObject {

  /**
   * Passes the source to EventObject, which rejects a null source.
   */
  public LdapSearchResultEvent(Object source) {
    super(source);
  }
}
