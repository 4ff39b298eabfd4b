package teltetix;

import java.util.EventObject;

/**
 * An event of the Ldap protocol; no component here fires it, so it holds no fields.
 */
public class LdapSearchCompleteEvent extends EventObject {

  public LdapSearchCompleteEvent(Object source) {
    super(source);
  }
}
