/*
 * Event object for a received SNMP trap; besides the version, credentials and sender fields it
 * holds the trap OID and an int timestamp, and unlike the response-style events it has no error
 * fields.
 */
package pelmelor;

import java.util.EventObject;

public class SnmpmgrTrapEvent extends EventObject {

  //////////////////////////////////////////////////////////////////////////////
  // Fields                                                                   //
  //////////////////////////////////////////////////////////////////////////////

  public int requestId;
  public int SNMPVersion;
  public String community;
  public String user;
  public int securityLevel;
  public String trapOID;
  /**
   * timeStamp is a plain int starting at zero, and no unit is defined in this class.
   */
  public int timeStamp;
  public String sourceAddress;
  public int sourcePort;

  //////////////////////////////////////////////////////////////////////////////
  // Constructor.                                                             //
  //////////////////////////////////////////////////////////////////////////////

  public SnmpmgrTrapEvent(Object source) {
    // A null source is rejected by EventObject with IllegalArgumentException.
    super(source);
    requestId = 0;
    SNMPVersion = 0;
    community = null;
    user = null;
    securityLevel = 0;
    trapOID = null;
    timeStamp = 0;
    sourceAddress = null;
    sourcePort = 0;

  }

}
