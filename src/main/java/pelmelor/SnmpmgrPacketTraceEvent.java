/*
 * Event object carrying one traced packet: its raw bytes, a direction code and the remote address
 * and port, all public fields set to null or zero until assigned.
 */
package pelmelor;

import java.util.EventObject;

public class SnmpmgrPacketTraceEvent extends EventObject {

  //////////////////////////////////////////////////////////////////////////////
  // Fields                                                                   //
  //////////////////////////////////////////////////////////////////////////////

  public byte[] packet;
  /**
   * Direction is a plain int with no named values in this class, and it starts at zero.
   */
  public int direction;
  public String packetAddress;
  public int packetPort;

  //////////////////////////////////////////////////////////////////////////////
  // Constructor.                                                             //
  //////////////////////////////////////////////////////////////////////////////

  public SnmpmgrPacketTraceEvent(Object source) {
    super(source);
    packet = null;
    direction = 0;
    packetAddress = null;
    packetPort = 0;

  }

}
