/*
 * Event object describing a received SNMP inform request, holding its request id, protocol
 * version, credentials, sender address and port, and error details in public mutable fields.
 */
package pelmelor;

import java.util.EventObject;

public class SnmpmgrInformRequestEvent extends EventObject {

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
  /**
   * The error fields start at zero or null, and nothing in this class fills them in.
   */
  public int errorIndex;
  public int errorStatus;
  public String errorDescription;

  //////////////////////////////////////////////////////////////////////////////
  // Constructor.                                                             //
  //////////////////////////////////////////////////////////////////////////////

  public SnmpmgrInformRequestEvent(Object source) {
    // EventObject throws IllegalArgumentException for a null source, so an event cannot be built
    // without one.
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
