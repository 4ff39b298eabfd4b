/*
 * Connection status data: the event name, a status code and a description, starting as null or
 * zero.
 */
package teltetix;

import java.util.EventObject;

public class SoapConnectionStatusEvent extends EventObject {
  public String connectionEvent = null;
  public int statusCode = 0;
  public String description = null;
  public SoapConnectionStatusEvent(Object source) {super(source);}
}
