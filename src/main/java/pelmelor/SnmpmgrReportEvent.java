/*
 * Event object for a received SNMP report, with the same public fields as the response and inform
 * events: request id, version, community or user with security level, sender, and error index,
 * status and description.
 */
package pelmelor;

import java.util.EventObject;

public class SnmpmgrReportEvent extends EventObject {

  //////////////////////////////////////////////////////////////////////////////
  // Fields                                                                   //
  //////////////////////////////////////////////////////////////////////////////

  public int requestId;
  public int SNMPVersion;
  public String community;
  public String user;
  public int securityLevel;
  public String sourceAddress;
  public int sourcePort;
  public int errorIndex;
  public int errorStatus;
  public String errorDescription;

  //////////////////////////////////////////////////////////////////////////////
  // Constructor.                                                             //
  //////////////////////////////////////////////////////////////////////////////

  public SnmpmgrReportEvent(Object source) {
    // A null source makes the EventObject constructor throw IllegalArgumentException.
    super(source);
    requestId = 0;
    SNMPVersion = 0;
    community = null;
    user = null;
    securityLevel = 0;
    sourceAddress = null;
    sourcePort = 0;
    errorIndex = 0;
    errorStatus = 0;
    errorDescription = null;

  }

}
