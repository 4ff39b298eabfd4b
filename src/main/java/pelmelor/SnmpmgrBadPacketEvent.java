package pelmelor;

/**
 * Carries a rejected packet to the listener. The report field is read back after the handler
 * returns.
 */
public class SnmpmgrBadPacketEvent extends java.util.EventObject {

	public byte[] packet = null;
	/**

	* The IP address from which "packet" was received.

	*/
	public String sourceAddress = null;
	/**

	* The port from which "packet" was received.

	*/
	public int sourcePort = 0;
	/**

	* The reason why "packet" was rejected.

	*/
	public int errorCode = 0;
	/**

	* A textual description of "errorCode".

	*/
	public String errorDescription = null;
	/**
	 * The listener may change this. Its value is copied back to the engine when the handler
	 * returns.
	 */
	public boolean report = false;

	public SnmpmgrBadPacketEvent(Object source) {
	super(source);
	}

}
