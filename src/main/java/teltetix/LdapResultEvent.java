package teltetix;

import java.util.EventObject;

/**
 * An event of the Ldap protocol; no component here fires it, so it holds no fields.
 */
public class LdapResultEvent extends EventObject {

  /**
   * EventObject rejects a null source, so one must always be given.
   */
  public LdapResultEvent(Object source) {
    super(source);
  }
}
