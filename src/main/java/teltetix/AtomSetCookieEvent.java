/*
 * Event holding one cookie's fields as public values; the strings start null and secure starts
 * false until the sender sets them.
 */
package teltetix;

import java.util.EventObject;

public class AtomSetCookieEvent extends EventObject {

  public String name=null;
  public String value=null;
  public String expires=null;
  public String domain=null;
  public String path=null;
  public boolean secure=false;


  public AtomSetCookieEvent(Object source) {
    super(source);
  }
}
