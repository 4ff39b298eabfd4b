/*
 * Event object for a received SNMP response; its public fields hold the request id, version,
 * community, user, security level, sender address and port, and error index, status and
 * description, which the constructor sets to zero or null.
 */
package pelmelor;

import java.util.EventObject;

public class SnmpmgrResponseEvent extends EventObject {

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

  public SnmpmgrResponseEvent(Object source) {
    // EventObject's constructor throws IllegalArgumentException on a null source.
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
