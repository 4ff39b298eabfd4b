/*
 * Holds the redirect location and a public accept flag, which starts as false.
 */
package teltetix;

import java.util.EventObject;

public class SoapRedirectEvent extends EventObject {
  public String location = null;
  public boolean accept = false;
  public SoapRedirectEvent(Object source) {super(source);}
}
