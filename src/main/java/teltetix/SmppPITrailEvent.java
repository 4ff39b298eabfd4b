package teltetix;

import java.util.EventObject;

/**
 * Traces one PDU; direction 0 is outgoing, 1 incoming and 2 non-conforming data from the other
 * side.
 */
public class SmppPITrailEvent extends EventObject {
	/**
	 * commandStatus is filled only for responses from the SMSC and stays null otherwise.
	 */
	public SmppPITrailEvent(Object source) { super(source); }
	/**
	 * The direction of the protocol data unit.  
  
Value 	Information  
0 	(default) Outgoing (PDU sent to remote host)  
1 	Incoming (PDU received from remote host)  
2 	Protocol Data (This is an event which occurs when the other side sends a non-conforming PDU)
	 */
	public int direction = 0;
	/**
	 * The SMPP PDU (protocol data unit, or SMPP Message Packet).
Typically the PDU is a binary blob, but this is not always the case.
	 */
	public byte[] PDU = null;
	/**
	 * Length of the PDU.
	 */
	public int commandLength = 0;
	/**
	 * The ID of the command.
	 */
	public int commandId = 0;
	/**
	 * A description of the command's ID.
	 */
	public String commandDescription = null;
	/**
	 * The status of the command. This information is only filled on receipt of SMSC Responses.
	 */
	public String commandStatus = null;
	/**
	 * The sequence number of the command.
	 */
	public int sequenceNumber = 0;
}
