/*
 * Filled by Snmpmgr.fireDiscoveryResponse with engine and source details; unlike the request
 * event, nothing is read back after the listener returns.
 */
package pelmelor;

public class SnmpmgrDiscoveryResponseEvent extends java.util.EventObject {

	public byte[] engineId = null;
	public int engineBoots = 0;
	public int engineTime = 0;
	public String user = null;
	public int securityLevel = 0;
	public String sourceAddress = null;
	public int sourcePort = 0;

	public SnmpmgrDiscoveryResponseEvent(Object source) {
	super(source);
	}

}
