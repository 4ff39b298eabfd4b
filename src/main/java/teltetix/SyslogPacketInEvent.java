/*
 * Holds one incoming packet: facility and severity as both codes and names, timestamp, hostname,
 * message, a conforms flag, the raw bytes, and the source address and port.
 */
package teltetix;

import java.util.EventObject;

public class SyslogPacketInEvent extends EventObject {
  public int facilityCode = 0;
  public String facility = null;
  public int severityCode = 0;
  public String severity = null;
  public String timestamp = null;
  public String hostname = null;
  public String message = null;
  public boolean conforms = false;
  public byte[] packet = null;
  public String sourceAddress = null;
  public int sourcePort = 0;
  public SyslogPacketInEvent(Object source) {super(source);}
}
