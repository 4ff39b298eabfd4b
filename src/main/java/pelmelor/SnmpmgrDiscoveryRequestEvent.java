/*
 * Filled by Snmpmgr.fireDiscoveryRequest; after the listener returns, only respond is copied back
 * into the caller's one-element array.
 */
package pelmelor;

public class SnmpmgrDiscoveryRequestEvent extends java.util.EventObject {

	public byte[] engineId = null;
	public int engineBoots = 0;
	public int engineTime = 0;
	public String user = null;
	public int securityLevel = 0;
	public String sourceAddress = null;
	public int sourcePort = 0;
	public boolean respond = false;

	public SnmpmgrDiscoveryRequestEvent(Object source) {
	super(source);
	}

}
