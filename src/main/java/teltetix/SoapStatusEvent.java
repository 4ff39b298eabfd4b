/*
 * Holds an HTTP version string, a status code and a description, which start as null or zero.
 */
package teltetix;

import java.util.EventObject;

public class SoapStatusEvent extends EventObject {
  public String HTTPVersion = null;
  public int statusCode = 0;
  public String description = null;
  public SoapStatusEvent(Object source) {super(source);}
}
