package JalteNix;

/**
 * Forwards SnmpAgent callbacks to an SnmpListener. Every event is dropped when the first
 * constructor argument is not an SnmpListener.
 */
public class SnmpEventForwarder extends SnmpAgent {

	private SnmpListener listener;

	public SnmpEventForwarder(Object object, Object snmpListener) {
		// Only the first argument becomes the listener. The second is handed to SnmpAgent as is.
		super(null, snmpListener);
		if (object instanceof SnmpListener) {
			this.listener = (SnmpListener) object;
		}
		mode = 1;
		setEnabled(true);
	}

	/**
	 * ForceLocalPort is handled here. Setting it stores localPort and returns "", and querying
	 * returns the port as text. Other fields go to SnmpAgent.
	 */
	public String getProperty(FlagsField fields) throws BerException {
		String s;
		if (fields.isSet("ForceLocalPort")) {
			if (!fields.query) {
				localPort = fields.getValue();
				s = "";
			} else {
				s = "" + String.valueOf(localPort);
			}
		} else {
			s = super.getProperty(fields);
		}
		return s;
	}

	public void onPacketTrace(byte[] raw, int direction, String address, int port) {
		if (listener != null) {
			listener.firePacketTrace(raw, direction, address, port);
		}
	}

	public void onDiscoveryResponseEvent(SnmpPacket packet,	boolean[] processResponse) {
		if (listener != null) {
			// authoritativeTime packs two values, the bits above bit 30 and the low 31 bits. For
			// example, (5L << 31) | 7 splits into 5 and 7.
			int timestamp = (int)(packet.authoritativeTime >> 31); // high
			int bootCount = (int)(packet.authoritativeTime & Integer.MAX_VALUE);
			listener.fireDiscoveryResponse(packet.engine.address, timestamp, bootCount, Codec.toHex(packet.engine.engineId), packet.securityLevel, packet.engine.host, packet.engine.port);
		}
	}

	public void onDiscoveryResponse(SnmpPacket packet, boolean[] processResponse) {
		if (listener != null) {
			int timestamp = (int)(packet.authoritativeTime >> 31);
			int bootCount = (int) (packet.authoritativeTime & Integer.MAX_VALUE); // low
			listener.fireDiscoveryResponse(packet.engine.address, timestamp, bootCount, Codec.toHex(packet.engine.engineId), packet.securityLevel, packet.engine.host, packet.engine.port);
		}
	}

	public void onError(int error, String description) {
		if (listener != null) {
			listener.fireError(error, description);
		}
	}

	public void onBadPacket(SnmpPacket packet, boolean[] drop) {
		if (listener != null) {
			// packet must be a BadSnmpPacket whose error is a BerException, or the casts throw
			// ClassCastException.
			listener.fireBadPacket(packet.packetBytes, packet.engine.host, packet.engine.port, ((BerException) ((BadSnmpPacket) packet).error).errorCode, ((BadSnmpPacket) packet).error.getMessage(), drop);
		}
	}

	public void onInformRequest(SnmpPacket packet) {
		if (listener != null) {
			// One-element holders let the listener change these values before they are written
			// back.
			int[] errorIndex = new int[] { packet.errorIndex };
			int[] errorStatus = new int[] { packet.errorStatus };
			String errorStatusText = errorStatusText(packet.errorStatus);
			listener.fireInformRequest(packet.requestId, packet.getSnmpVersion(), packet.community, Codec.toHex(packet.engine.engineId), packet.securityLevel, packet.engine.host, packet.engine.port, errorIndex, errorStatus, errorStatusText);
			packet.errorIndex = errorIndex[0];
			packet.errorStatus = errorStatus[0];
		}
	}

	public void onResponse(SnmpPacket packet) {
		if (listener != null) {
			listener.fireResponse(packet.requestId, packet.getSnmpVersion(), packet.community, Codec.toHex(packet.engine.engineId), packet.securityLevel, packet.engine.host, packet.engine.port, packet.errorIndex, packet.errorStatus, errorStatusText(packet.errorStatus));
		}
	}

	public void onTrap(SnmpPacket packet) {
		if (listener != null) {
			listener.fireTrap(packet.requestId, packet.getSnmpVersion(), packet.community, Codec.toHex(packet.engine.engineId), packet.securityLevel, packet.getTrapOid(), packet.getTimeStamp(), packet.engine.host, packet.engine.port);
		}
	}

	public void onDiscoveryRequest(SnmpPacket packet, boolean[] processReport) {
		if (listener != null) {
			listener.fireDiscoveryRequest(packet.engine.address, (int)(packet.authoritativeTime >> 31), (int)(packet.authoritativeTime & Integer.MAX_VALUE), Codec.toHex(packet.engine.engineId), packet.securityLevel, packet.engine.host, packet.engine.port, processReport);
		}
	}

	public void onDiscoveryRequestEvent(SnmpPacket packet,	boolean[] processReport) {
		if (listener != null) {
			listener.fireDiscoveryRequest(packet.engine.address, (int)(packet.authoritativeTime >> 31), (int)(packet.authoritativeTime & Integer.MAX_VALUE), Codec.toHex(packet.engine.engineId), packet.securityLevel, packet.engine.host, packet.engine.port, processReport);
		}
	}

	public void onHashPassword(String username, int authenticationProtocol,	String[] authenticationKey) {
		if (listener != null) {
			listener.fireHashPassword(username, authenticationProtocol, authenticationKey);
		}
	}

}
