/*
 * Callback contract for SNMP manager events: an implementer supplies one method per event kind,
 * each taking its matching event object, whose public fields carry the details.
 */
package pelmelor;

import java.util.EventListener;

public interface SnmpmgrEventListener extends EventListener {
  public void badPacket(SnmpmgrBadPacketEvent e);
  public void discoveryRequest(SnmpmgrDiscoveryRequestEvent e);
  public void discoveryResponse(SnmpmgrDiscoveryResponseEvent e);
  public void error(SnmpmgrErrorEvent e);
  public void hashPassword(SnmpmgrHashPasswordEvent e);
  public void informRequest(SnmpmgrInformRequestEvent e);
  public void packetTrace(SnmpmgrPacketTraceEvent e);
  public void report(SnmpmgrReportEvent e);
  public void response(SnmpmgrResponseEvent e);
  public void trap(SnmpmgrTrapEvent e);

}
