package pelmelor;

import JalteNix.Validator;
import JalteNix.SnmpMessageBase;
import JalteNix.SnmpBase;

/**
 * Public SNMP manager facade. Every property and method forwards to one engine instance, and
 * engine errors are rethrown as PelmeLorException.
 */
public class Snmpmgr implements JalteNix.SnmpListener, java.io.Serializable {

	private transient String pendingText = null;
	public String getAbout() {
		return "IP*Works! S/SNMP V6 Java "+ProductInfo.getEditionName()+" Edition - www.nsoftware.com";
	}
	public void setAbout(String about) { }

	public Snmpmgr() {
		this(null);
	}
	/**
	 * Validation runs before the engine exists, so anything it throws leaves no engine behind.
	 */
	public Snmpmgr(String licenseKey) {
		Validator.validate(64, licenseKey);

		try {
			// The engine receives this object twice, once as its owner and once as its event
			// handle, and calls back into the fire methods below.
			engine = new JalteNix.SnmpEngine(this, this);
			// flag the engine as initializing while the defaults are applied
			((SnmpMessageBase) engine).initializing = true;
			// The desktop flag is true only when the edition code is 74.
			engine.setDesktopEdition(ProductInfo.getEditionCode()==(byte) 74);
			// initialize properties with default values
			engine.setAuthenticationPassword("");
			engine.setCommunity("public");
			engine.setEncryptionPassword("");
			engine.setLocalEngineId(new byte[]{});
			engine.setLocalPort(0);
			engine.setRemoteEngineBoots(0);
			engine.setRemoteEngineId(new byte[]{});
			engine.setRemoteEngineTime(0);
			engine.setRemoteHost("");
			// Port 161 and version 2 (snmpverV2c) match the defaults stated in the property docs.
			engine.setRemotePort(161);
			engine.setSNMPVersion(2);
			engine.setTimeout(60);
			engine.setUser("");

		}
		catch (JalteNix.BerException e) {
		}

		((SnmpMessageBase) engine).initializing = false;
	}

	/**
	 * Controls whether the control accepts incoming data.
	* <p> @return True if the control accepts data, false otherwise.
	*/
	public boolean isAcceptData() {
		// Reads the engine field directly instead of going through a getter.
		return ((SnmpBase) engine).acceptData;
	}

	/**
	 * Controls whether the control accepts incoming data.
	* <p> @param acceptData True if the control accepts data, false otherwise.
	*/
	public void setAcceptData(boolean acceptData) throws PelmeLorException {
		try {
			engine.setAcceptData(acceptData);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * This property reflects whether the component is active.
	 */
	public boolean isActive() {
		return engine.isActive();
	}

	/**
	 * This property reflects whether the component is active.
	 */
	public void setActive(boolean active) throws PelmeLorException {
		try {
			engine.setActive(active);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * An SNMP v3 authentication password.
	 */
	public String getAuthenticationPassword() {
		return engine.getAuthenticationPassword();
	}

	/**
	 * An SNMP v3 authentication password.
	 */
	public void setAuthenticationPassword(String authenticationPassword) throws PelmeLorException {
		try {
			engine.setAuthenticationPassword(authenticationPassword);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The protocol to use for authentication in SNMP v3 (see authpHMACMD596 and authpHMACSHA96).
	 */
	public int getAuthenticationProtocol() {
		return engine.getAuthenticationProtocol();
	}

	/**
	 * The protocol to use for authentication in SNMP v3 (see authpHMACMD596 and authpHMACSHA96).
	 */
	public void setAuthenticationProtocol(int authenticationProtocol) throws PelmeLorException {
		try {
			engine.setAuthenticationProtocol(authenticationProtocol);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The SNMP community to use. The default value is "public".
	 */
	public String getCommunity() {
		return engine.getCommunity();
	}

	/**
	 * The SNMP community to use. The default value is "public".
	 */
	public void setCommunity(String community) throws PelmeLorException {
		try {
			engine.setCommunity(community);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * An SNMP v3 encryption password.
	 */
	public String getEncryptionPassword() {
		return engine.getEncryptionPassword();
	}

	/**
	 * An SNMP v3 encryption password.
	 */
	public void setEncryptionPassword(String encryptionPassword) throws PelmeLorException {
		try {
			engine.setEncryptionPassword(encryptionPassword);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * A textual description of the error described by ErrorStatus.
	 */
	public String getErrorDescription() {
		return engine.getErrorDescription();
	}

	/**
	 * The index of the binding where an error occurred.
	 */
	public int getErrorIndex() {
		return engine.getErrorIndex();
	}

	/**
	 * A status code indicating that an error occurred.
	 */
	public int getErrorStatus() {
		return engine.getErrorStatus();
	}

	/**
	 * The SNMP engine ID of the local manager.
	 */
	public byte[] getLocalEngineId() {
		return engine.getLocalEngineId();
	}

	/**
	 * The SNMP engine ID of the local manager.
	 */
	public void setLocalEngineId(byte[] localEngineId) throws PelmeLorException {
		try {
			engine.setLocalEngineId(localEngineId);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The name or IP of the interface to bind the local host to.
	 */
	public String getLocalHost() {
		return engine.getLocalHost();
	}

	/**
	 * The name or IP of the interface to bind the local host to.
	 */
	public void setLocalHost(String localHost) throws PelmeLorException {
		try {
			engine.setLocalHost(localHost);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The port an incoming connection is directed to.
	 */
	public int getLocalPort() {
		return engine.getLocalPort();
	}

	/**
	 * The port an incoming connection is directed to.
	 */
	public void setLocalPort(int localPort) throws PelmeLorException {
		try {
			engine.setLocalPort(localPort);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The number of object bindings in the current SNMP message.
	 */
	public int getObjCount() {
		return engine.getObjCount();
	}

	/**
	 * The number of object bindings in the current SNMP message.
	 */
	public void setObjCount(int objCount) throws PelmeLorException {
		try {
			engine.setObjCount(objCount);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The object identifier (OID) of the binding at the given index.
	 */
	public String getObjId(int objIndex) throws PelmeLorException {
		try {
			return engine.getObjId(objIndex);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The object identifier (OID) of the binding at the given index.
	 */
	public void setObjId(int objIndex, String objId) throws PelmeLorException {
		try {
			engine.setObjId(objIndex, objId);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The type of the binding at the given index (see the ot constants).
	 */
	public int getObjType(int objIndex) throws PelmeLorException {
		try {
			return engine.getObjType(objIndex);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The type of the binding at the given index (see the ot constants).
	 */
	public void setObjType(int objIndex, int objType) throws PelmeLorException {
		try {
			engine.setObjType(objIndex, objType);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The value to set or get.
	 */
	public byte[] getObjValue(int objIndex) throws PelmeLorException {
		try {
			return engine.getObjValue(objIndex);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The value to set or get.
	 */
	public void setObjValue(int objIndex, byte[] objValue) throws PelmeLorException {
		try {
			engine.setObjValue(objIndex, objValue);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The SNMP engine boots of the remote engine.
	 */
	public int getRemoteEngineBoots() {
		return engine.getRemoteEngineBoots();
	}

	/**
	 * The SNMP engine boots of the remote engine.
	 */
	public void setRemoteEngineBoots(int remoteEngineBoots) throws PelmeLorException {
		try {
			engine.setRemoteEngineBoots(remoteEngineBoots);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The SNMP engine ID of the remote agent.
	 */
	public byte[] getRemoteEngineId() {
		return engine.getRemoteEngineId();
	}

	/**
	 * The SNMP engine ID of the remote agent.
	 */
	public void setRemoteEngineId(byte[] remoteEngineId) throws PelmeLorException {
		try {
			engine.setRemoteEngineId(remoteEngineId);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The SNMP engine time of the remote agent.
	 */
	public int getRemoteEngineTime() {
		return engine.getRemoteEngineTime();
	}

	/**
	 * The SNMP engine time of the remote agent.
	 */
	public void setRemoteEngineTime(int remoteEngineTime) throws PelmeLorException {
		try {
			engine.setRemoteEngineTime(remoteEngineTime);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * Contains the name or IP of the remote SNMP Agent.
	 */
	public String getRemoteHost() {
		// Reads the field directly, so it returns whatever the engine last stored, not necessarily
		// the text passed to the setter.
		return ((SnmpBase) engine).remoteHost;
	}

	/**
	 * Contains the name or IP of the remote SNMP Agent.
	 */
	public void setRemoteHost(String remoteHost) throws PelmeLorException {
		try {
			engine.setRemoteHost(remoteHost);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The port on which the remote SNMP agent is listening. The default value is 161.
	 */
	public int getRemotePort() {
		// Reads the engine field directly.
		return engine.remotePort;
	}

	/**
	 * The port on which the remote SNMP agent is listening. The default value is 161.
	 */
	public void setRemotePort(int remotePort) throws PelmeLorException {
		try {
			engine.setRemotePort(remotePort);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The request ID to associate with the next request.
	 */
	public int getRequestId() {
		return engine.getRequestId();
	}

	/**
	 * The request ID to associate with the next request.
	 */
	public void setRequestId(int requestId) throws PelmeLorException {
		try {
			engine.setRequestId(requestId);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The SNMP version to use. Possible values are listed below; the default is snmpverV2c.
	<ul>
		<li>snmpverV1 (1)</li>
		<li>snmpverV2c (2)</li>
		<li>snmpverV3 (3)</li>
	</ul>
	 */
	public int getSNMPVersion() {
		return engine.getSNMPVersion();
	}

	/**
	 * The SNMP version to use. Possible values are listed below; the default is snmpverV2c.
	<ul>
		<li>snmpverV1 (1)</li>
		<li>snmpverV2c (2)</li>
		<li>snmpverV3 (3)</li>
	</ul>
	 */
	public void setSNMPVersion(int snmpVersion) throws PelmeLorException {
		try {
			engine.setSNMPVersion(snmpVersion);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The timeout of the control. The default value is 60.
	 */
	public int getTimeout() {
		// Reads the timeout field directly through the TimeoutSource view of the engine.
		return ((SnmpMessageBase) engine).timeout;
	}

	/**
	 * The timeout of the control. The default value is 60.
	 */
	public void setTimeout(int timeout) throws PelmeLorException {
		try {
			engine.setTimeout(timeout);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The user to use for authentication in SNMP v3.
	 */
	public String getUser() {
		return engine.getUser();
	}

	/**
	 * The user to use for authentication in SNMP v3.
	 */
	public void setUser(String user) throws PelmeLorException {
		try {
			engine.setUser(user);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 *  The SNMP engine ID of the local manager.
	 */
	public void setLocalEngineId(byte[] localEngineId, int localEngineId_offset, int localEngineId_lenngth) throws PelmeLorException {
		try {
			// Only the given slice of the array is passed on. The engine checks that offset and
			// length fit.
			engine.setLocalEngineIdRange(localEngineId, localEngineId_offset, localEngineId_lenngth);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 *  The SNMP engine ID of the local manager.
	 */
	public void setLocalEngineId(String localEngineId) throws PelmeLorException {
		try {
			// The text is encoded with the platform default charset, so non-ASCII characters may
			// give different bytes on different platforms.
			engine.setLocalEngineId(localEngineId.getBytes());
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The value to set or get.
	 */
	public void setObjValue(int objIndex, byte[] objValue, int objValue_offset, int objValue_lenngth) throws PelmeLorException {
		try {
			engine.setObjValueRange(objIndex, objValue, objValue_offset, objValue_lenngth);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The value to set or get.
	 */
	public void setObjValue(int objIndex, String objValue) throws PelmeLorException {
		try {
			// The text is encoded with the platform default charset, as in
			// setLocalEngineId(String).
			engine.setObjValue(objIndex, objValue.getBytes());
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The SNMP engine ID of the remote agent.
	 */
	public void setRemoteEngineId(byte[] remoteEngineId, int remoteEngineId_offset, int remoteEngineId_lenngth) throws PelmeLorException {
		try {
			engine.setRemoteEngineIdRange(remoteEngineId, remoteEngineId_offset, remoteEngineId_lenngth);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * The SNMP engine ID of the remote agent.
	 */
	public void setRemoteEngineId(String remoteEngineId) throws PelmeLorException {
		try {
			// The text is encoded with the platform default charset, as in
			// setLocalEngineId(String).
			engine.setRemoteEngineId(remoteEngineId.getBytes());
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * This method sets or retrieves a configuration setting.
	 */
	public String config(String configurationString) throws PelmeLorException {
		try {
			return engine.config(configurationString);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * Discovers authoritative information.
	 */
	public void discover() throws PelmeLorException {
		try {
			engine.discover();
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * This method processes pending events.
	 */
	public void doEvents() throws PelmeLorException {
		try {
			engine.doEvents();
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * Hashes the configured passwords.
	 */
	public void hashPasswords() throws PelmeLorException {
		try {
			engine.hashPasswords();
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * This method interrupts the current method.
	 */
	public void interrupt() throws PelmeLorException {
		try {
			engine.interrupt();
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * Resets the control.
	 */
	public void reset() throws PelmeLorException {
		try {
			engine.reset();
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * Sends a GET BULK request.
	 */
	public void sendGetBulkRequest(int nonRepeaters, int maxRepetitions) throws PelmeLorException {
		try {
			engine.sendGetBulkRequest(nonRepeaters, maxRepetitions);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * Sends a GET-NEXT request.
	 */
	public void sendGetNextRequest() throws PelmeLorException {
		try {
			engine.sendGetNextRequest();
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * Sends a GET request.
	 */
	public void sendGetRequest() throws PelmeLorException {
		try {
			engine.sendGetRequest();
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * Sends an INFORM request.
	 */
	public void sendInformRequest() throws PelmeLorException {
		try {
			engine.sendInformRequest();
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * Sends a SET request.
	 */
	public void sendSetRequest() throws PelmeLorException {
		try {
			engine.sendSetRequest();
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	/**
	 * This method retrieves a value by name.
	 */
	public String value(String configurationString) throws PelmeLorException {
		try {
			return engine.value(configurationString);
		} catch (JalteNix.BerException e) {
			throw new PelmeLorException(e);
		}
	}

	public void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
	}

	public void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
	}

	/**
	 * The one-element report array is an in/out flag. The listener sees its current value, and any
	 * change is written back for the engine.
	 */
	public void fireBadPacket(byte[] packet, String sourceAddress, int sourcePort, int errorCode, String errorDescription, boolean[] report) {
		if (listener != null) {
			SnmpmgrBadPacketEvent e = new SnmpmgrBadPacketEvent(this);
			e.packet = packet;
			e.sourceAddress = sourceAddress;
			e.sourcePort = sourcePort;
			e.errorCode = errorCode;
			e.errorDescription = errorDescription;
			e.report = report[0];

			// Any Throwable from the listener is swallowed, so a failing handler cannot abort the
			// engine's processing. The value is still written back afterwards.
			try {
				listener.badPacket(e);
			} catch (java.lang.Throwable t) {
			}
			report[0] = e.report;
		}

	}

	/**
	 * respond[0] is in/out in the same way. With no listener the engine's value is left unchanged.
	 */
	public void fireDiscoveryRequest(byte[] engineId, int engineBoots, int engineTime, String user, int securityLevel, String sourceAddress, int sourcePort, boolean[] respond) {
		if (listener != null) {
			SnmpmgrDiscoveryRequestEvent e = new SnmpmgrDiscoveryRequestEvent(this);
			e.engineId = engineId;
			e.engineBoots = engineBoots;
			e.engineTime = engineTime;
			e.user = user;
			e.securityLevel = securityLevel;
			e.sourceAddress = sourceAddress;
			e.sourcePort = sourcePort;
			e.respond = respond[0];

			try {
				listener.discoveryRequest(e);
			} catch (java.lang.Throwable t) {
			}
			respond[0] = e.respond;
		}

	}

	/**
	 * Notification only. Listener failures are ignored.
	 */
	public void fireDiscoveryResponse(byte[] engineId, int engineBoots, int engineTime, String user, int securityLevel, String sourceAddress, int sourcePort) {
		if (listener != null) {
			SnmpmgrDiscoveryResponseEvent e = new SnmpmgrDiscoveryResponseEvent(this);
			e.engineId = engineId;
			e.engineBoots = engineBoots;
			e.engineTime = engineTime;
			e.user = user;
			e.securityLevel = securityLevel;
			e.sourceAddress = sourceAddress;
			e.sourcePort = sourcePort;

			try {
				listener.discoveryResponse(e);
			} catch (java.lang.Throwable t) {
			}
		}

	}

	/**
	 * Notification only. Listener failures are ignored.
	 */
	public void fireError(int errorCode, String description) {
		if (listener != null) {
			SnmpmgrErrorEvent e = new SnmpmgrErrorEvent(this);
			e.errorCode = errorCode;
			e.description = description;

			try {
				listener.error(e);
			} catch (java.lang.Throwable t) {
			}
		}

	}

	/**
	 * hash[0] is in/out, so the listener can supply the hashed password by setting e.hash.
	 */
	public void fireHashPassword(String password, int authAlgorithm, String[] hash) {
		if (listener != null) {
			SnmpmgrHashPasswordEvent e = new SnmpmgrHashPasswordEvent(this);
			e.password = password;
			e.authAlgorithm = authAlgorithm;
			e.hash = hash[0];

			try {
				listener.hashPassword(e);
			} catch (java.lang.Throwable t) {
			}
			hash[0] = e.hash;
		}

	}

	/**
	 * errorIndex[0] and errorStatus[0] are in/out, so the listener can set the error returned for
	 * the inform. errorDescription is input only.
	 */
	public void fireInformRequest(int requestId, int SNMPVersion, String community, String user, int securityLevel, String sourceAddress, int sourcePort, int[] errorIndex, int[] errorStatus, String errorDescription) {
		if (listener != null) {
			SnmpmgrInformRequestEvent e = new SnmpmgrInformRequestEvent(this);
			e.requestId = requestId;
			e.SNMPVersion = SNMPVersion;
			e.community = community;
			e.user = user;
			e.securityLevel = securityLevel;
			e.sourceAddress = sourceAddress;
			e.sourcePort = sourcePort;
			e.errorIndex = errorIndex[0];
			e.errorStatus = errorStatus[0];
			e.errorDescription = errorDescription;

			try {
				listener.informRequest(e);
			} catch (java.lang.Throwable t) {
			}
			errorIndex[0] = e.errorIndex;
			errorStatus[0] = e.errorStatus;
		}

	}

	/**
	 * Notification only. Listener failures are ignored.
	 */
	public void firePacketTrace(byte[] packet, int direction, String packetAddress, int packetPort) {
		if (listener != null) {
			SnmpmgrPacketTraceEvent e = new SnmpmgrPacketTraceEvent(this);
			e.packet = packet;
			e.direction = direction;
			e.packetAddress = packetAddress;
			e.packetPort = packetPort;

			try {
				listener.packetTrace(e);
			} catch (java.lang.Throwable t) {
			}
		}

	}

	/**
	 * Error values here are plain ints, so the listener cannot change them.
	 */
	public void fireReport(int requestId, int SNMPVersion, String community, String user, int securityLevel, String sourceAddress, int sourcePort, int errorIndex, int errorStatus, String errorDescription) {
		if (listener != null) {
			SnmpmgrReportEvent e = new SnmpmgrReportEvent(this);
			e.requestId = requestId;
			e.SNMPVersion = SNMPVersion;
			e.community = community;
			e.user = user;
			e.securityLevel = securityLevel;
			e.sourceAddress = sourceAddress;
			e.sourcePort = sourcePort;
			e.errorIndex = errorIndex;
			e.errorStatus = errorStatus;
			e.errorDescription = errorDescription;

			try {
				listener.report(e);
			} catch (java.lang.Throwable t) {
			}
		}

	}

	/**
	 * Error values here are plain ints, so the listener cannot change them.
	 */
	public void fireResponse(int requestId, int SNMPVersion, String community, String user, int securityLevel, String sourceAddress, int sourcePort, int errorIndex, int errorStatus, String errorDescription) {
		if (listener != null) {
			SnmpmgrResponseEvent e = new SnmpmgrResponseEvent(this);
			e.requestId = requestId;
			e.SNMPVersion = SNMPVersion;
			e.community = community;
			e.user = user;
			e.securityLevel = securityLevel;
			e.sourceAddress = sourceAddress;
			e.sourcePort = sourcePort;
			e.errorIndex = errorIndex;
			e.errorStatus = errorStatus;
			e.errorDescription = errorDescription;

			try {
				listener.response(e);
			} catch (java.lang.Throwable t) {
			}
		}

	}

	/**
	 * Notification only. Listener failures are ignored.
	 */
	public void fireTrap(int requestId, int SNMPVersion, String community, String user, int securityLevel, String trapOID, int timeStamp, String sourceAddress, int sourcePort) {
		if (listener != null) {
			SnmpmgrTrapEvent e = new SnmpmgrTrapEvent(this);
			e.requestId = requestId;
			e.SNMPVersion = SNMPVersion;
			e.community = community;
			e.user = user;
			e.securityLevel = securityLevel;
			e.trapOID = trapOID;
			e.timeStamp = timeStamp;
			e.sourceAddress = sourceAddress;
			e.sourcePort = sourcePort;

			try {
				listener.trap(e);
			} catch (java.lang.Throwable t) {
			}
		}

	}

	/**
	 * Authentication protocol constants.
	 */
	public static final int
	authpHMACMD596 = 1;

	public static final int
	authpHMACSHA96 = 2;

	/**
	 * Object type constants.
	 */
	public static final int
	otInteger = 2;

	public static final int
	otOctetString = 4;

	public static final int
	otNull = 5;

	public static final int
	otObjectId = 6;

	/**
	 * Values from 64 up and from 128 up are passed through as type codes, as listed here.
	 */
	public static final int
	otIPAddress = 64;

	public static final int
	otCounter32 = 65;

	public static final int
	otGauge32 = 66;

	public static final int
	otTimeTicks = 67;

	public static final int
	otOpaque = 68;

	public static final int
	otNSAP = 69;

	public static final int
	otCounter64 = 70;

	public static final int
	otUnsignedInteger32 = 71;

	public static final int
	otNoSuchObject = 128;

	public static final int
	otNoSuchInstance = 129;

	public static final int
	otEndOfMibView = 130;

	/**
	 * SNMP version constants.
	 */
	public static final int
	snmpverV1 = 1;

	public static final int
	snmpverV2c = 2;

	public static final int
	snmpverV3 = 3;

	/**
	 * Created in the constructor and never reassigned, so every method uses this one instance.
	 */
	private JalteNix.SnmpEngine engine = null;


	private transient SnmpmgrEventListener listener = null;
	/**
	 * Only one listener is kept. Adding a second replaces the first, and TooManyListenersException
	 * is never thrown.
	 */
	public synchronized void addSnmpmgrEventListener(SnmpmgrEventListener l) throws java.util.TooManyListenersException {
		listener = l;
	}
	/**
	 * Clears the listener whatever argument is given, even one that was never registered.
	 */
	public synchronized void removeSnmpmgrEventListener(SnmpmgrEventListener listener) {
		this.listener = null;
	}


}
