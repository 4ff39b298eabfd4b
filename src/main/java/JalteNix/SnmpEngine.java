package JalteNix;

/**
 * Forwards SnmpAgent callbacks to an SnmpListener. Every event is dropped when the first
 * constructor argument is not an SnmpListener.
 */
public class SnmpEngine extends SnmpAgent {

	/**
	 * Stays null when the first constructor argument is not an SnmpListener, and then every on*
	 * method returns without doing anything.
	 */
	private SnmpListener listener;

	public SnmpEngine(Object object, Object snmpListener) {
		// Only the first argument becomes the listener. The second is handed to SnmpAgent as is.
		super(null, snmpListener);
		if (object instanceof SnmpListener) {
			this.listener = (SnmpListener) object;
		}
		role = 1;
		setEnabled(true);
	}

	/**
	 * ForceLocalPort is handled here. Setting it stores localPort and returns "", and querying
	 * returns the port as text. Other fields go to SnmpAgent.
	 */
	public String getOption(LorvaNia.ConfigEntry fields) throws BerException {
		String s;
		if (fields.nameMatches("ForceLocalPort")) {
			// flag false selects the set branch: the entry's integer becomes localPort. flag true
			// only reads the port back.
			if (!fields.flag) {
				localPort = fields.asInt();
				s = "";
			} else {
				s = "" + String.valueOf(localPort);
			}
		} else {
			s = super.getOption(fields);
		}
		return s;
	}

	public void onPacketTrace(byte[] raw, int direction, String address, int port) {
		if (listener != null) {
			listener.firePacketTrace(raw, direction, address, port);
		}
	}

	/**
	 * This is the same report as onDiscoveryResponse. SnmpPacket calls this one for a Report that
	 * failed the timeliness check (state 2), and the other one for an unknown engine (state 4).
	 * processResponse is not handed to the listener, so the permission from
	 * SnmpPacket.getPermissions stands.
	 */
	public void onDiscoveryResponseEvent(SnmpPacket packet,	boolean[] processResponse) {
		if (listener != null) {
			// authoritativeTime packs two values, the bits above bit 30 and the low 31 bits. For
			// example, (5L << 31) | 7 splits into 5 and 7.
			int timestamp = (int)(packet.authoritativeTime >> 31); // high
			int bootCount = (int)(packet.authoritativeTime & Integer.MAX_VALUE);
			listener.fireDiscoveryResponse(packet.engine.contextName, timestamp, bootCount, ByteStrings.toText(packet.engine.engineId), packet.securityLevel, packet.engine.userName, packet.engine.securityModel);
		}
	}

	public void onDiscoveryResponse(SnmpPacket packet, boolean[] processResponse) {
		if (listener != null) {
			int timestamp = (int)(packet.authoritativeTime >> 31);
			int bootCount = (int) (packet.authoritativeTime & Integer.MAX_VALUE); // low
			listener.fireDiscoveryResponse(packet.engine.contextName, timestamp, bootCount, ByteStrings.toText(packet.engine.engineId), packet.securityLevel, packet.engine.userName, packet.engine.securityModel);
		}
	}

	public void onError(int error, String description) {
		if (listener != null) {
			listener.fireError(error, description);
		}
	}

	/**
	 * drop starts as the packet's reportable bit. If it is still true after the listener returns,
	 * SnmpPacket answers the packet with requestType 11. SnmpPacket only calls this after
	 * packet.error has been recorded.
	 */
	public void onBadPacket(SnmpPacket packet, boolean[] drop) {
		if (listener != null) {
			listener.fireBadPacket(packet.packetBytes, packet.engine.userName, packet.engine.securityModel, packet.error.errorCode, packet.error.getMessage(), drop);
		}
	}

	public void onInformRequest(SnmpPacket packet) {
		if (listener != null) {
			// One-element holders let the listener change these values before they are written
			// back.
			int[] errorIndex = new int[] { packet.errorIndex };
			int[] errorStatus = new int[] { packet.errorStatus };
			String errorStatusText = errorName(packet.errorStatus);
			listener.fireInformRequest(packet.requestId, packet.getSnmpVersion(), packet.community, ByteStrings.toText(packet.engine.engineId), packet.securityLevel, packet.engine.userName, packet.engine.securityModel, errorIndex, errorStatus, errorStatusText);
			// Once these are written back, an errorStatus other than -1 makes SnmpPacket send a
			// Response (requestType 4). Leaving it at -1 sends nothing.
			packet.errorIndex = errorIndex[0];
			packet.errorStatus = errorStatus[0];
		}
	}

	public void onResponse(SnmpPacket packet) {
		if (listener != null) {
			listener.fireResponse(packet.requestId, packet.getSnmpVersion(), packet.community, ByteStrings.toText(packet.engine.engineId), packet.securityLevel, packet.engine.userName, packet.engine.securityModel, packet.errorIndex, packet.errorStatus, errorName(packet.errorStatus));
		}
	}

	public void onTrap(SnmpPacket packet) {
		if (listener != null) {
			listener.fireTrap(packet.requestId, packet.getSnmpVersion(), packet.community, ByteStrings.toText(packet.engine.engineId), packet.securityLevel, packet.getTrapOid(), packet.getTimeStamp(), packet.engine.userName, packet.engine.securityModel);
		}
	}

	/**
	 * Called for a request from an unknown engine id. processReport starts as the packet's
	 * reportable bit, and leaving it true makes SnmpPacket reply with a Report (requestType 10).
	 * onDiscoveryRequestEvent is the same call for a request that failed the timeliness check.
	 */
	public void onDiscoveryRequest(SnmpPacket packet, boolean[] processReport) {
		if (listener != null) {
			listener.fireDiscoveryRequest(packet.engine.contextName, (int)(packet.authoritativeTime >> 31), (int)(packet.authoritativeTime & Integer.MAX_VALUE), ByteStrings.toText(packet.engine.engineId), packet.securityLevel, packet.engine.userName, packet.engine.securityModel, processReport);
		}
	}

	public void onDiscoveryRequestEvent(SnmpPacket packet,	boolean[] processReport) {
		if (listener != null) {
			listener.fireDiscoveryRequest(packet.engine.contextName, (int)(packet.authoritativeTime >> 31), (int)(packet.authoritativeTime & Integer.MAX_VALUE), ByteStrings.toText(packet.engine.engineId), packet.securityLevel, packet.engine.userName, packet.engine.securityModel, processReport);
		}
	}

	public void onReport(SnmpPacket packet) {
		if (listener != null) {
			listener.fireReport(packet.requestId, packet.getSnmpVersion(), packet.community, ByteStrings.toText(packet.engine.engineId), packet.securityLevel, packet.engine.userName, packet.engine.securityModel, packet.errorIndex, packet.errorStatus, errorName(packet.errorStatus));
		}
	}

	/**
	 * authenticationKey is an array so that the listener can set its entries.
	 */
	public void onHashPassword(String username, int authenticationProtocol,	String[] authenticationKey) {
		if (listener != null) {
			listener.fireHashPassword(username, authenticationProtocol, authenticationKey);
		}
	}

	// The component's properties and methods as Snmpmgr calls them.

	public void setAuthenticationPassword(String s) throws BerException { setCommunityText(s); }
	public String getAuthenticationPassword() { return getAuthPassword(); }
	public void setAuthenticationProtocol(int p) throws BerException { setDelay(p); }
	public int getAuthenticationProtocol() { return getDelay(); }
	public void setCommunity(String s) throws BerException { setCommunityString(s); }
	public String getCommunity() { return getCommunityString(); }
	public void setEncryptionPassword(String s) throws BerException { setPrivacyText(s); }
	public String getEncryptionPassword() { return getPrivacy(); }
	public void setUser(String s) throws BerException { setUserNameText(s); }
	public String getUser() { return getUserNameText(); }
	public void setLocalEngineId(byte[] b) throws BerException { setContextEngineIdRaw(b); }
	public void setLocalEngineIdRange(byte[] b, int offset, int length) throws BerException { setEngineRange(b, offset, length); }
	public byte[] getLocalEngineId() { return getEngineIdRaw(); }
	public void setRemoteEngineId(byte[] b) throws BerException { setSecondEngineId(b); }
	public void setRemoteEngineIdRange(byte[] b, int offset, int length) throws BerException { setSecondEngineRange(b, offset, length); }
	public byte[] getRemoteEngineId() { return getSecondEngineId(); }
	public void setRemoteEngineBoots(int i) throws BerException { setSecondBoots(i); }
	public int getRemoteEngineBoots() { return getSecondBoots(); }
	public void setRemoteEngineTime(int i) throws BerException { setSecondTime(i); }
	public int getRemoteEngineTime() { return getSecondTime(); }
	public void setRemoteHost(String s) throws BerException { setAddress(s); }
	public void setRemotePort(int i) throws BerException { setTimeWindowValue(i); }
	public void setSNMPVersion(int v) throws BerException { setRetries(v); }
	public int getSNMPVersion() { return currentRole(); }
	public void setTimeout(int t) throws BerException { setPortOrVersion(t); }
	public void setObjCount(int n) throws BerException { setVarBindCountRaw(n); }
	public int getObjCount() { return getVarBindCount(); }
	public void setObjId(int i, String s) throws BerException { setVarBind(i, s); }
	public String getObjId(int i) throws BerException { return getVarBindName(i); }
	public void setObjType(int i, int t) throws BerException { setVarBind(i, t); }
	public int getObjType(int i) throws BerException { return getVarBindType(i); }
	public void setObjValue(int i, byte[] b) throws BerException { setVarBindValue(i, b); }
	public void setObjValueRange(int i, byte[] b, int offset, int length) throws BerException { setVarBindValueRange(i, b, offset, length); }
	public byte[] getObjValue(int i) throws BerException { return getVarBindRaw(i); }
	public String getErrorDescription() { return getErrorName(); }
	public void sendGetRequest() throws BerException { get(); }
	public void sendGetNextRequest() throws BerException { getNext(); }
	public void sendGetBulkRequest(int nonRepeaters, int maxRepetitions) throws BerException { setRequestLimits(nonRepeaters, maxRepetitions); }
	public void sendSetRequest() throws BerException { doAction(3); }
	public void sendInformRequest() throws BerException { doAction(7); }
	public void discover() throws BerException { sendAndCheck(); }
	public void hashPasswords() throws BerException { sendEntries(); }
	public void interrupt() throws BerException { abort(); }
	public String value(String oid) throws BerException { return getVarBindText(oid); }

}
