/*
 * Error data: an int code and a description, which start as zero and null.
 */
package teltetix;

import java.util.EventObject;

public class SyslogErrorEvent extends EventObject {
  public int errorCode = 0;
  public String description = null;
  public SyslogErrorEvent(Object source) {super(source);}
}
