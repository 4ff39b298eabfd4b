/*
 * Declares callbacks for SNMP events: packet traces, discovery requests and responses, inform
 * requests, responses, reports, traps, errors, malformed packets and password hashing, with the
 * sender's address and port where one applies. Array parameters such as accept, processReport,
 * errorIndex, errorStatus and authenticationKey let an implementation write values into their
 * elements that the caller can read back after the call.
 */
package JalteNix;

public interface SnmpListener {

	public void firePacketTrace(byte[] raw, int direction, String address, int port);

	public void fireDiscoveryResponse(byte[] authoritativeEngineId, int engineBoots, int engineTime, String username, int packetFlags, String address, int port);

	public void fireError(int errorCode, String description);

	public void fireBadPacket(byte[] raw, String address, int port, int errorCode, String errorText, boolean[] accept);

	public void fireInformRequest(int requestId, int version, String community, String username, int packetFlags, String address, int port, int[] errorIndex, int[] errorStatus, String errorStatusText);

	public void fireResponse(int requestId, int version, String community, String username, int packetFlags, String address, int port, int errorIndex, int errorStatus, String errorStatusText);

	public void fireTrap(int requestId, int version, String community, String username, int packetFlags, String oidString, int generic_trap, String address, int port);

	public void fireDiscoveryRequest(byte[] authoritativeEngineId, int engineBoots, int engineTime, String username, int packetFlags, String address, int port, boolean[] processReport);

	public void fireReport(int requestId, int version, String community, String username, int packetFlags, String address, int port, int errorIndex, int errorStatus, String errorStatusText);

	public void fireHashPassword(String username, int authenticationProtocol, String[] authenticationKey);

}
