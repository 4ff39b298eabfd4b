package JalteNix;

import java.security.SecureRandom;
import java.util.Random;
import java.util.Vector;

/**
 * One SNMP message. encodeMessage builds outgoing bytes. processIncoming decodes and checks a
 * received packet, and processResponse raises events for it and sends any reply.
 */
public class SnmpPacket extends SnmpMessageBase {

	// Members
	private SnmpAgent agent;
	public SnmpPacket parent; // links 'parent' message to any 'child' messages being produced
	/**
	 * Responses matched to this request. waitForResponse returns as soon as this is non-empty.
	 */
	public Vector children = new Vector();
	public int matchLevel;
	
	public int requestType;
	/**
	 * 0 accepted, 1 unsupported security level or model, 2 outside the time window, 4 unknown
	 * engine, 5 unknown user, 6 wrong digest, 7 decryption failed, 8 decode error. In state 9,
	 * processIncoming reports failures through onError.
	 */
	public int state; // session states
	
	public byte[] packetBytes;
	public BerBuffer message;
	public SecurityParams engine = new SecurityParams();
	public SecurityProvider security;
	public EngineEntry remoteEngine;
	public EngineRecord remoteUser;
	
	public int version;
	public int messageId;
	public int maxSize;
	public int flags;
	public int securityModel;
	/**
	 * Holds boots above bit 30 and time in the low 31 bits. For example, boots 2 and time 100 give
	 * (2L << 31) + 100 = 4294967396.
	 */
	public long authoritativeTime;
	public byte[] authParams = SnmpBytes.EMPTY;
	public byte[] privParams = SnmpBytes.EMPTY;
	public byte[] contextEngineId = SnmpBytes.EMPTY; 
	public byte[] contextName = SnmpBytes.EMPTY;
	public Random random = new SecureRandom();
	
	public BerBuffer scopedPdu;
	public BerBuffer pdu, varBinds;
	/**
	 * errorStatus -1 means no error was set. After a request handler, any other value makes
	 * processResponse send a Response.
	 */
	public int requestId = 0, errorStatus = -1, errorIndex = -1;
	public String community = "";
	public int genericTrapType = 0, specificTrapType = 0, trapTimeStamp = 0;
	public int nonRepeaters = 0, maxRepetitions = 0;
	public String agentAddress = "", enterpriseOid = "";
	public int outGenericTrap, outSpecificTrap; // used with outgoing SNMPv1 trap messages
	public int outTimeStamp; // used with SNMPv1 trap messages
	public boolean privacyEnabled = true; // reportable flag of outgoing v3 requests
	
	/**
	 * Fixed capacity of 256. The public accessors take 1-based indexes and use slot index - 1.
	 */
	public int varBindCount = 0;
	public String oidNames[] = new String[256];
	public int valueTypes[] = new int[256];
	public byte[] values[] = new byte[256][];

	public int pduTag;
	public int securityLevel = 0;
	public boolean discarded = false;
	public int lastError;
	/**
	 * Absolute time in milliseconds, set by prepareRequest.
	 */
	private long deadline;
	
	private SnmpPacket(SnmpAgent agent, int foo) {
		super(agent.lock);
		this.agent = agent;
		security = agent.license;
	}

	public SnmpPacket(SnmpAgent agent) {
		this(agent, 0);
		try {
			setVersion(3);
			maxSize = agent.getMaxPacketSizeFromSuper();
		} catch (BerException ignored) {
			// this exception is not expected in this context
		}
	}

	/**
	 * Constructor for a received packet. message wraps its bytes until processIncoming decodes
	 * them.
	 */
	public SnmpPacket(SnmpAgent agent, String userName, int securityModel, byte[] packet) {
		this(agent, 0);
		this.engine.userName = userName;
		this.engine.securityModel = securityModel;
		this.packetBytes = packet;
		this.message = new BerBuffer(this.packetBytes);
	}

	// Methods

	public void reset() {
		synchronized (lock) {
			try {
				super.reset();
				// decodeVarBinds sets varBindCount to 0 first. Any BerException is ignored, so
				// reset never throws.
				this.decodeVarBinds(new BerBuffer());
			} catch (BerException ignored) {
			}
			children = new Vector();
		}
	}
	
	/**
	 * Before a request is sent: drops what an earlier exchange left and starts the timeout clock.
	 */
	public void prepareRequest() {
		children.removeAllElements();
		parent = null;
		error = null;
		// The 1000L keeps the product a long. For example, timeout 30 puts the deadline 30000 ms
		// ahead.
		deadline = System.currentTimeMillis() + timeout * 1000L;
	}

	/**
	 * Waits (the lock is held by the caller) until the receiving thread queues a matched response,
	 * the engine reports an error such as an interrupt, or the timeout passes.
	 */
	public void waitForResponse() throws BerException {
		synchronized (lock) {
			while (children.size() == 0) {
				// Checked on every wakeup so that an engine error, such as an interrupt, ends the
				// wait without a response.
				if (agent.error != null)
					throw agent.error;
				// Recomputed on each pass so that spurious wakeups never extend the total wait.
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					throw new BerException(201, "Timeout.");
				try {
					// left is always > 0 here, and wait(0) would block without a limit. Waiting
					// releases the lock so the receiving thread can add a child and notify.
					lock.wait(left);
				} catch (InterruptedException e) {
					throw new BerException(301, "Interrupted.");
				}
			}
		}
	}

	/**
	 * called from child SnmpPacket, links parent and child
	 */
	public void addChild(SnmpPacket child) {
		children.addElement(child);
		child.parent = this;
	}
	
	/**
	 * The internal version holds the wire values 0, 1 and 3. This maps them to 1, 2 and 3, and
	 * anything else gives 0.
	 */
	public int getSnmpVersion() {
    	switch (version) {
    		case 0: return 1;
    		case 1: return 2;
    		case 3: return 3;
    		default: return 0;
    	}
    }
	
	public void setVersion(int snmpVersion) throws BerException {
    	switch (snmpVersion) {
    		case 1: 
    			version = 0; 
    			return;
    		case 2: 
    			version = 1; 
    			return;
    		case 3: 
    			version = 3; 
    			return; 
    		default:
    			throw new BerException("Bad SNMP version value.");
    	}
    }

	private void checkObjectIndex(int index) throws BerException {
		// Valid indexes are 1..varBindCount.
		if (index > varBindCount || index < 1)
			throw new SnmpProtocolException(301, "Bad Object Index.");
	}

	public void setObjectCount(int count) throws BerException {
		if (count > 256)
			throw new SnmpProtocolException(302, "Value exceeds maximum number of objects allowed.");
		// New slots are reset to an empty type 4 value, so shrinking and then growing never brings
		// back old entries.
		for (int i = varBindCount; i < count; i++) {
			oidNames[i] = "";
			valueTypes[i] = 4;
			values[i] = SnmpBytes.EMPTY;
		}
		varBindCount = count;
	}

	public void setOidName(int index, String oidName) throws BerException {
		checkObjectIndex(index);
		oidNames[index - 1] = ByteStrings.normalize(oidName);
	}

	public String getOidName(int index) {
		return (index > 0 && index <= varBindCount) ? oidNames[index - 1] : "";
	}

	public void setIntValue(int index, int value) throws BerException {
		checkObjectIndex(index);
		valueTypes[index - 1] = value;
	}

	public int getIntValue(int index) {
		return (index > 0 && index <= varBindCount) ? valueTypes[index - 1] : 0;
	}

	public void setBytesValue(int index, byte[] value) throws BerException {
		checkObjectIndex(index);
		values[index - 1] = ByteStrings.copyBytes(value);
	}

	public void setBytesRangeValue(int index, byte[] value, int offset, int len) throws BerException {
		checkObjectIndex(index);
		values[index - 1] = ByteStrings.copyRange(value, offset, len);
	}

	public byte[] getBytesValue(int index) {
		return (index > 0 && index <= varBindCount) ? values[index - 1] : SnmpBytes.EMPTY;
	}

	/**
	 * SNMPv1 generic types other than 6 map to a standard OID; for example, generic 2 gives
	 * ...1.1.5.3. Type 6 gives enterpriseOid + ".0." + specificTrapType. v2/v3 read the varbind
	 * value and get "" when it is absent.
	 */
	public String getTrapOid() {
		if (version == 0) {
			if (genericTrapType != 6) {
				return "1.3.6.1.6.3.1.1.5"
						+ "." + (genericTrapType + 1);
			}
			return enterpriseOid
					+ ".0"
					+ "." + specificTrapType;
		}

		// SNMP v2/v3

		return ByteStrings.toText(getValueForOid("1.3.6.1.6.3.1.1.4.1.0"));
	}

	public int getTimeStamp() {
		if (version == 0)
			return trapTimeStamp;

		byte[] timeStampValue = getValueForOid("1.3.6.1.2.1.1.3.0");
		return ByteStrings.decodeUnsigned(timeStampValue, 0, timeStampValue.length);
	}

	/**
	 * The first match wins. Later duplicates are ignored.
	 */
	private byte[] getValueForOid(String oidName) {
		for (int i = 0; i < varBindCount; i++) {
			if (oidNames[i].equals(oidName))
				return values[i];
		}
		return SnmpBytes.EMPTY;
	}

	// Encoding methods

	private BerBuffer encodeCommunity() throws BerException {
		BerBuffer buf = new BerBuffer();

		byte[] bytes = ByteStrings.toBytes(community);
		buf.writeRaw(bytes);
		buf.wrapTag = 4;

		return buf;
	}

	/**
	 * Bit 1 is auth, bit 2 is privacy and bit 4 is reportable. For example, level 2 with
	 * privacyEnabled gives 7.
	 */
	private byte buildFlags() throws BerException {
		byte byteResult = 0;

		switch (securityLevel) {
		case 1:
			byteResult = 1; // set auth bit
			break;
		case 2:
			byteResult = 3; // set both, auth & privacy bits set
			break;
		}

		if (privacyEnabled)
			byteResult |= 4; // set reportable bit;

		return byteResult;
	}

	private BerBuffer encodeGlobalHeader(int flagValue) throws BerException {
		BerBuffer buf = new BerBuffer();

		buf.writeInteger(messageId);
		buf.writeInteger(maxSize);

		buf.writeOctetString(new byte[] { (byte) flagValue });
		// The security model is always 3, which decodeMessage requires on input.
		buf.writeInteger(3);

		buf.markSequence();
		return buf;
	}

	private BerBuffer encodeTimeParams() throws BerException {
		int boots = 0;
		int timeStamp = 0;

		long clocksTime = 0;

		// Types 4, 5, 10 and 11 always carry the clock. Types 1, 2, 3, 6 and 7 carry it only when
		// authenticating, and then need a known remote time. Other types send boots 0 and time 0.
		switch (requestType) {
		case 4:
		case 5:
		case 10:
		case 11:
			clocksTime = engine.timeStamp + System.currentTimeMillis() / 1000;
			break;

		case 1:
		case 2:
		case 3:
		case 6: 
		case 7:
			if (engine.authKey.length > 0) {
				if (engine.timeStamp == 0) {
					throw new SnmpProtocolException(311,
							"RemoteEngineTime must be known in order to complete the requested operation. Perform a discover first.");
				}
				clocksTime = engine.timeStamp + System.currentTimeMillis() / 1000;
			}
			break;
		}

		// Same packing as authoritativeTime. For example, (3L << 31) + 42 gives boots 3 and time
		// 42.
		boots = (int) (clocksTime >> 31);
		timeStamp = (int) (clocksTime & Integer.MAX_VALUE);

		byte[] authParamsBuffer = null;
		byte[] privParamsBuffer = null;

		// These fixed placeholders keep the field sizes at 12 and 8 bytes. encodeMessage later
		// finds the 12-byte one and writes the digest and salt over it.
		if (engine.authKey.length > 0)
			authParamsBuffer = CryptoDefaults.SCRATCH_BUFFER_12;
		else
			authParamsBuffer = SnmpBytes.EMPTY;

		if (engine.privKey.length > 0)
			privParamsBuffer = CryptoDefaults.SCRATCH_BUFFER_8;
		else
			privParamsBuffer = SnmpBytes.EMPTY;

		// this is to build the header structure, including the proper byte size
		// count & padding
		return encodeSecurityParams(engine.contextName, boots, timeStamp, engine.engineId, authParamsBuffer, privParamsBuffer);
	}

	private static BerBuffer encodeSecurityParams(byte[] contextName, int boots,
			int time, byte[] engineId, byte[] authParams, byte[] privParams)
			throws BerException {
		
		BerBuffer securityParams = new BerBuffer();

		// The field order must match the indexes 0..5 that decodeMessage reads.
		securityParams.writeOctetString(contextName);
		securityParams.writeInteger(boots);
		securityParams.writeInteger(time);
		securityParams.writeOctetString(engineId);
		securityParams.writeOctetString(authParams);
		securityParams.writeOctetString(privParams);

		securityParams.markSequence();

		// wrap the security parameters sequence into an octet string
		BerBuffer buf = new BerBuffer();

		buf.writeBuffer(securityParams);

		// The whole sequence becomes the content of an OCTET STRING. decodeMessage reopens it with
		// new BerBuffer(message.readBytesAt(2)).
		buf.wrapTag = 4;
		return buf;
	}

	private BerBuffer encodeVarBinds() throws BerException {
		BerBuffer varbindsbuffer = new BerBuffer();
		
		// Values are held as text bytes and parsed here according to their type.
		for (int i = 0; i < varBindCount; i++) {
			BerBuffer varbuf = new BerBuffer();
			
			varbuf.writeOid(oidNames[i]);

			int vt = valueTypes[i];
			byte[] valBytes = values[i];

			switch (vt) {

			case 2: // INTEGER
				long longVal = bytesToLong(valBytes);
				// The value is parsed as a long and cast to int, so "4294967297" is sent as 1.
				varbuf.writeIntWithTag((int) longVal, vt);
				break;

			case 4: // OCTET STRING
				varbuf.writeTaggedBytes(valBytes, vt);
				break;

			case 5: // NULL
				varbuf.writeEmptyTag(vt);
				break;

			case 6: // OBJECT IDENTIFIER
				String oidValue = ByteStrings.toText(valBytes);
				varbuf.writeOidStringWithTag(oidValue, vt);
				break;

			case 64: // IpAddress
				String ipValue = ByteStrings.toText(valBytes);
				varbuf.writeIpAddressWithTag(ipValue, vt);
				break;

			case 65:
			case 66:
			case 67:
			case 71:
				// Sent from the low 32 bits, so "4294967295" becomes the int -1.
				longVal = bytesToLong(valBytes);
				varbuf.writeSignedIntWithTag((int) longVal, vt);
				break;

			case 70: // Counter64
				longVal = bytesToLong(valBytes);
				varbuf.writeLongWithTag(longVal, vt);
				break;

			// Written as the tag with zero length, and the stored value is ignored. decodeVarBinds
			// turns these into "Error: ..." text.
			case 128:
			case 129:
			case 130:
				byte[] b = { (byte) vt, 0 };
				varbuf.writeRaw(b);
				break;

			default:
				varbuf.writeBytesWithTag(valBytes, vt);
				break;
			}
			
			varbuf.markSequence();
			varbindsbuffer.writeRaw(varbuf.toByteArray());
		}
		// now wrap up in a final SEQUENCE...
		varbindsbuffer.markSequence();

		return varbindsbuffer;
	}

	private BerBuffer encodePdu() throws BerException {
		BerBuffer pdu = new BerBuffer();

		// add custom values based on request type
		switch (requestType) {
		// Requests send requestId 0 0. Type 4 carries the real error fields, type 5 under v1 uses
		// the trap layout, and type 6 carries the bulk limits.
		case 1:
		case 2:
		case 3: 
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			pdu.writeInteger(requestId);
			pdu.writeInteger(0);
			pdu.writeInteger(0);
			break;

		case 4:
			pdu.writeInteger(requestId);
			pdu.writeInteger(errorStatus);
			pdu.writeInteger(errorIndex);
			break;

		case 5:
			if (this.version == 0) {

				pdu.writeOid(enterpriseOid);

				// When empty, the address is taken from the agent (enabling it first) and kept for
				// later encodes.
				if (agentAddress.length() == 0) {
					if (!agent.hasAgentAddress()) {
						agent.setAddressEnabled(true);
					}
					agentAddress = agent.getAgentAddress();
				}

				pdu.writeIpAddressWithTag(agentAddress, 64);
				pdu.writeInteger(this.outGenericTrap); // generic trap ID
				pdu.writeInteger(this.outSpecificTrap); // specific trap ID

				pdu.writeIntWithTag(this.outTimeStamp, 67);
			} else { // V2 or V3
				pdu.writeInteger(this.requestId);
				pdu.writeInteger(0);
				pdu.writeInteger(0);
			}
			break;

		case 6:
			pdu.writeInteger(this.requestId);
			pdu.writeInteger(this.nonRepeaters);
			pdu.writeInteger(this.maxRepetitions);
			break;
		}

		// add the request PDU type
		int pduWrapTag = 0;

		// Types 1, 8 and 9 are Get, 2 is GetNext, 3 is Set, 4 is Response, 5 is a v1 or v2 trap, 6
		// is GetBulk, 7 is Inform, and 10 and 11 are Report. Any other type leaves tag 0.
		switch (requestType) {
		case 1:
		case 8:
		case 9:
			pduWrapTag = 160;
			break;
		case 2:
			pduWrapTag = 161;
			break;
		case 3:
			pduWrapTag = 163;
			break;
		case 4:
			pduWrapTag = 162;
			break;
		case 5:
			if (version == 0 )
				pduWrapTag = 164;
			else
				pduWrapTag = 167;
			break;
		case 6:
			pduWrapTag = 165;
			break;
		case 7:
			pduWrapTag = 166;
			break;
		case 10:
		case 11:
			pduWrapTag = 168;
			break;
		}

		pdu.wrapTag = pduWrapTag;

		// at this point pdu is "pdu" + "request Id" + "error status" + "error
		// index".. now we can add the varbinds
		BerBuffer varBinds;
		// Types 8 and 9 send the fixed CryptoDefaults varbinds and ignore this packet's own
		// varbinds.
		if (requestType == 8 || requestType == 9) {
			varBinds = CryptoDefaults.DEFAULT_ENGINE;
		} else {
			varBinds = encodeVarBinds();
		}

		pdu.writeBuffer(varBinds);

		return pdu;
	}

	private BerBuffer encodeScopedPdu() throws BerException {
		BerBuffer scopedPdu = new BerBuffer();

		// An empty contextEngineId falls back to engine.contextName.
		byte[] contextId = (contextEngineId.length != 0) ? contextEngineId : engine.contextName;
		scopedPdu.writeOctetString(contextId);

		scopedPdu.writeOctetString(contextName);

		scopedPdu.writeBuffer(encodePdu());

		// close into a SEQUENCE....
		scopedPdu.markSequence();

		return scopedPdu;
	}

	/**
	 * Builds the same bytes as encodeScopedPdu. Only requestType 8 calls it.
	 */
	private BerBuffer encodeScopedPduAlt() throws BerException {
		BerBuffer scopedPdu = new BerBuffer();

		byte[] contextId = (contextEngineId.length != 0) ? contextEngineId : engine.contextName;
		scopedPdu.writeOctetString(contextId);

		scopedPdu.writeOctetString(contextName);

		scopedPdu.writeBuffer(encodePdu());
		
		// close into a SEQUENCE....
		scopedPdu.markSequence();

		return scopedPdu;
	}

	public byte[] encodeMessage() throws BerException {
		BerBuffer buf = new BerBuffer();
		
		buf.writeInteger(version);

		byte[] messageBytes = null;

		switch (version) {

		case 0:
		case 1:
			buf.writeBuffer(encodeCommunity());
			buf.writeBuffer(encodePdu());

			buf.markSequence();
			messageBytes = buf.toByteArray();
			break;

		case 3:

			BerBuffer scopedPdu = null;
			byte[] privParamsBytes = null;

			// Type 8 goes out unauthenticated, with flags 4 only and empty security parameters. It
			// returns before any encryption or signing.
			if (this.requestType == 8) {
				engine.contextName = SnmpBytes.EMPTY;
				engine.timeStamp = 0;
				
				buf.writeBuffer(encodeGlobalHeader(4));
				buf.writeBuffer(encodeSecurityParams(SnmpBytes.EMPTY, 0, 0, SnmpBytes.EMPTY, SnmpBytes.EMPTY, SnmpBytes.EMPTY));
				buf.writeBuffer(encodeScopedPduAlt());
				buf.markSequence();
				return buf.toByteArray();
			}

			int requestFlags = buildFlags();

			switch (requestType) {
			// Type 9 keeps the flags from securityLevel, but encodeTimeParams sends boots 0 and
			// time 0 for it.
			case 9:
				engine.timeStamp = 0;
				break;
					
			case 10:
				// Replies clear the reportable bit; for example, 7 becomes 3.
				requestFlags = setBit((byte) requestFlags, 4, false);
				break;
					
			case 11: 
				requestFlags = setBit((byte) requestFlags, 4, false);
				break;
			}

			buf.writeBuffer(encodeGlobalHeader(requestFlags));
			
			buf.writeBuffer(encodeTimeParams());

			scopedPdu = encodeScopedPdu();

			// Encryption needs both the privacy bit and a privacy key. The salt is 8 fresh random
			// bytes.
			boolean doEncrypt = ((requestFlags & 2) != 0) && engine.privKey.length != 0;

			if (doEncrypt) {
				security.localizeKeys(engine);

				privParamsBytes = new byte[8];
				this.random.nextBytes(privParamsBytes);

				byte[] encrypted = security.encrypt(scopedPdu.toByteArray(), privParamsBytes);
				scopedPdu = new BerBuffer();
				scopedPdu.writeRaw(encrypted);
				
				scopedPdu.wrapTag = 4;
			}
			
			buf.writeBuffer(scopedPdu);
			buf.markSequence();

			// Signing waits until the whole message is serialized, because the digest covers every
			// byte with the zero placeholder still in place.
			messageBytes = buf.toByteArray();

			boolean doSign = ((requestFlags & 1) != 0) && engine.authKey.length != 0;

			if (doSign) {
				// The salt follows the 12 digest bytes plus the 2-byte tag and length of the
				// privParams string, so it starts at pos + 14.
				int pos = new ByteBuilder().wrapOrAppend(messageBytes).indexOfFromStart(CryptoDefaults.SCRATCH_BUFFER_12);
				if (privParamsBytes != null)
					System.arraycopy(privParamsBytes, 0, messageBytes, pos + 22 - 8, 8);

				security.localizeKeys(engine);
				System.arraycopy(security.sign(messageBytes), 0, messageBytes, pos, 12);
			}

			break;

		default:
			throw new BerException();
		}

		return messageBytes;
	}

	/**
	 * The order matters. Keys from checkSecurity are needed to decrypt in decodePdu, and the
	 * engine and timeliness checks run last. Failures are stored with setError for
	 * processResponse.
	 */
	public void processIncoming() {
		try {
			decodeMessage();
			checkSecurity();
			decodePdu();
			dispatch();
			checkEngineMatch();
		} catch (BerException ex) {
			if (state == 9) {
				agent.onError(ex.errorCode, ex.getMessage());
				return;
			}
			setError(ex);
		}
	}
	
	public void decodePdu() throws BerException {
		try {
			
			// v1/v2c keep the PDU at element 2. v3 keeps it inside the scoped PDU, after any
			// decryption.
			switch (version) {
				case 0:
				case 1:
					pdu = message.subBuffer(2);
					break;
				case 3:
					decryptScopedPdu();
	
					contextEngineId = scopedPdu.readBytesAt(0);
					contextName = scopedPdu.readBytesAt(1);
					pdu = scopedPdu.subBuffer(2);
					break;
			}
			
			pduTag = pdu.wrapTag;
	
			switch (pduTag) {
			// Falls through on purpose: Response and Report also read requestId and varbinds
			// below.
			case 162: // Response
			case 168: // Report
				errorStatus = pdu.readIntAt(1);
				errorIndex = pdu.readIntAt(2);
			case 160: // GetRequest
			case 161: // GetNextRequest
			case 163: // SetRequest
			case 166: // InformRequest
				requestId = pdu.readIntAt(0);
				varBinds = pdu.subBuffer(3);
				break;
	
			case 164: // SNMPv1 trap
			case 167: // SNMPv2 trap
				if (this.version == 0) {
					requestId = -1;
					enterpriseOid = pdu.readOidStringAt(0);
					agentAddress = pdu.readIpAddressAt(1);
					genericTrapType = pdu.readIntAt(2);
					specificTrapType = pdu.readIntAt(3);
					trapTimeStamp = pdu.readIntAt(4);
					varBinds = pdu.subBuffer(5);
					break;
				}
				this.requestId = this.pdu.readIntAt(0);
				this.varBinds = pdu.subBuffer(3);
				break;
	
			case 165: // GetBulkRequest
				requestId = pdu.readIntAt(0);
				nonRepeaters = pdu.readIntAt(1);
				maxRepetitions = pdu.readIntAt(2);
				varBinds = pdu.subBuffer(3);
				break;
	
			default:
				throw new SnmpProtocolException(306, "Unknown PDU type.");
			}
	
			decodeVarBinds(varBinds);
			
			switch (pduTag) {
				case 164:
				case 167:
					// For v2/v3 traps, this varbind overrides agentAddress, and the last match
					// wins.
					if (this.version != 0) {
						for (int i = 0; i < varBindCount; i++) {
							if (this.oidNames[i].equals("1.3.6.1.6.3.18.3.0"))
							this.agentAddress = ByteStrings.toText(this.values[i]);
						}
					}
					break;
			}
		} catch (BerException ex) {
			// Only the first failure sets state 8, so a more specific earlier state is kept.
			if (state == 0)
				state = 8;
			throw ex;
		}
	}

	public void dispatch() throws BerException {
		agent.matchRequest(this);
	}

	/**
	 * Reads at most 256 varbinds, and any further ones are not read. Error 447 from subBuffer
	 * marks the end. Numbers are stored as decimal text; for example, INTEGER 42 is stored as the
	 * bytes "42".
	 */
	public void decodeVarBinds(BerBuffer varBinds) throws BerException {
		BerBuffer varbuf;
		this.varBindCount = 0;
		
		while (varBindCount < 256) {
			try {
				varbuf = varBinds.subBuffer(varBindCount);
			} catch (BerException ex) {
				if (ex.errorCode == 447)
					break; // all varbinds are done...
				throw ex;
			}
			
			oidNames[varBindCount] = varbuf.readOidStringAt(0);
			
			// set the value type
			valueTypes[varBindCount] = varbuf.readUnsignedByteAt(1);
			
			switch (valueTypes[varBindCount]){

			case 2:
				values[varBindCount] = longToBytes((long) varbuf.readIntAt(1));
				break;

			case 4:
				values[varBindCount] = varbuf.readBytesAt(1);
				break;

			case 5:
				values[varBindCount] = SnmpBytes.EMPTY;
				break;

			case 6:
				values[varBindCount] = ByteStrings.toBytes(varbuf.readOidStringAt(1));
				break;

			case 64:
				try {
					String ipRes = varbuf.readIpAddressAt(1);
					values[varBindCount] = ByteStrings.toBytes(ipRes);
				} catch(Exception e) {
					// Any failure reading an IpAddress is reported as 303.
					throw new SnmpProtocolException(303);
				}
				break;

			case 65:
			case 66:
			case 67:
			case 71:
				long longValue = varbuf.readUnsignedIntAt(1);
				values[varBindCount] = longToBytes(longValue);
				break;
				
			case 70:
				longValue = varbuf.readLongAt(1);
				values[varBindCount] = longToBytes(longValue);
				break;

			case 128:
				values[varBindCount] = ByteStrings.toBytes("Error: noSuchObject");
				break;

			case 129:
				values[varBindCount] = ByteStrings.toBytes("Error: noSuchInstance");
				break;

			case 130:
				values[varBindCount] = ByteStrings.toBytes("Error: endOfMibView");
				break;

			default:
				values[varBindCount] = varbuf.readBytesAt(1);
				break;
			}
			
			varBindCount++;
		}
	}

	/**
	 * Empty text gives 0 and non-numeric text throws 327. For example, "-5" gives -5.
	 */
	private static long bytesToLong(byte[] value) throws BerException {
		
		String bigInt = ByteStrings.toText(value);
		if (bigInt.length() == 0) return 0;
		
		long longNum;
		try {
			
			longNum = Long.parseLong(bigInt);
		
		}
		catch (NumberFormatException ex) {
			throw new SnmpProtocolException(327, "Value \"" + bigInt + "\" could not be converted to a numeric value.");
		}
		
		return longNum;
	}

	private void decryptScopedPdu() throws BerException {
		// At level 2, element 3 is decrypted with the received salt. A failure drops the level to
		// 1, counts the error and sets state 7.
		if (this.securityLevel == 2) {
			
			try {
				byte[] encrypted = message.readBytesAt(3);
				byte[] decrypted = security.decrypt(encrypted, privParams);
	
				this.scopedPdu = new BerBuffer(decrypted);
				this.scopedPdu.narrowToElement();
	
			} catch (BerException ex) {
				this.securityLevel = 1;
				agent.decryptionErrors++;
				// Replaces all varbinds with the single counter that a Report carries.
				setNotificationCounter("1.3.6.1.6.3.15.1.1.6.0", agent.decryptionErrors);
	
				state = 7;
	
				throw new SnmpProtocolException(313);
			}
	
		} else {
			this.scopedPdu = message.subBuffer(3);
		}
	}

	public void checkSecurity() throws BerException {
		
		if (this.version != 3)
			return;

		// These are the same bit values that buildFlags writes.
		boolean auth = (flags & 1) != 0;
		boolean priv = (flags & 2) != 0;

		if (auth && (authParams.length == 0))
			throw new SnmpProtocolException(310);
		if (priv && (privParams.length == 0))
			throw new SnmpProtocolException(323);
		if (priv && !auth)
			throw new SnmpProtocolException(320,
					"Bad packet. Encryption can only be used on authenticated packets.");

		// find the engine table entry, if found store and return its timestamp
		remoteEngine = agent.getEngine(engine.contextName);
		if (remoteEngine != null) {
			engine.timeStamp = remoteEngine.timeStamp;
			remoteUser = remoteEngine.findEngine(engine.engineId);
		}

		if (remoteUser != null) // assigns keys from table
			engine.setEngine(remoteUser);

		// raise the security level by one for authentication and one more for privacy
		if (auth) {
			// securityLevel starts at 0 on each packet, so it ends at 0, 1 or 2.
			securityLevel++;
			if (priv)
				securityLevel++;
		}

		// The listener can set -1 to reject the user.
		int[] secureState = new int[] { securityLevel };
		agent.onEngineKeys(engine, secureState);

		if (secureState[0] == -1) {
			this.securityLevel = 0;
			agent.unknownUserNames++;
			setNotificationCounter("1.3.6.1.6.3.15.1.1.3.0", agent.unknownUserNames);

			state = 5;
			throw new SnmpProtocolException(308,
					"User \"" + ByteStrings.toText(engine.engineId) + "\" not known. Packet discarded.");
		}

		agent.onEngineKey(engine, secureState[0]);

		if (engine.engineBoots == 0)
			engine.engineBoots = 1;
		
		// Level 2 falls through on purpose, so privacy also verifies the digest.
		switch (this.securityLevel) {
		case 2:
	
			if (this.engine.privKey.length == 0) {
				agent.unsupportedSecLevels++;
				this.securityLevel = 1;
				setNotificationCounter("1.3.6.1.6.3.15.1.1.1.0", agent.unsupportedSecLevels);
	
				state = 1;
				throw new SnmpProtocolException(326);
			}
	
		case 1: 
			// Without an auth key, the level drops to 0 and no digest is checked.
			if (this.engine.authKey.length == 0) {
				this.securityLevel = 0;
			} else {
				// find the 12-byte authParams field in the incoming packet
				int pos = new ByteBuilder().wrap(packetBytes).indexOfFromStart(authParams);
				
				// erase the digest value before signing
				System.arraycopy(CryptoDefaults.SCRATCH_BUFFER_12, 0, this.packetBytes, pos, 12);

				security.localizeKeys(this.engine);
				
				// authParams still holds the received digest, which was read before the
				// placeholder overwrite.
				if (!security.verify(packetBytes, authParams)) {
					this.securityLevel = 0;
					agent.wrongDigests++;
					
					setNotificationCounter("1.3.6.1.6.3.15.1.1.5.0", agent.wrongDigests);
					state = 6;
					
					throw new SnmpProtocolException(308,
							"User authentication failed (signature of incoming packet could not be verified with the local user credentials).");
				}
			}
		}
	}

	/**
	 * With engineCount 1, boots must match and time must lie within ±timeWindow; for example,
	 * clock 1000 and window 150 accept 850..1150. Otherwise, newer boots pass, and equal boots
	 * pass only if the time is not older than clock - timeWindow. Boots equal to Integer.MAX_VALUE
	 * always fail.
	 */
	public void checkTimeliness() throws SnmpProtocolException {
		int messageBoots = (int) (authoritativeTime >> 31);
		int messageTime = (int) (authoritativeTime & Integer.MAX_VALUE);
		int timeOwnBoots = 0, timeOwnClock = 0;
		
		boolean currentTimeliness;
		
		if (this.securityLevel > 0) {
			if (this.remoteEngine == null) { // unknown, accept by default, will be added later on
				currentTimeliness = true;
			} else {
				if (engine.timeStamp == 0) {
					currentTimeliness = false;
				} else {
					long engTimeOwn = engine.timeStamp + System.currentTimeMillis() / 1000;
					timeOwnBoots = (int) (engTimeOwn >> 31);
					timeOwnClock = (int) (engTimeOwn & Integer.MAX_VALUE);
					
					if (remoteEngine.engineCount == 1) {
						currentTimeliness = (timeOwnBoots != Integer.MAX_VALUE) && (messageBoots == timeOwnBoots)
								&& ((timeOwnClock - agent.timeWindow) <= messageTime)
								&& (messageTime <= (timeOwnClock + agent.timeWindow));
					} else {
						currentTimeliness = (timeOwnBoots != Integer.MAX_VALUE)
								&& ((messageBoots > timeOwnBoots) || (messageBoots == timeOwnBoots)
										&& ((timeOwnClock - agent.timeWindow) <= messageTime));
					}	
				}
				
				if (!currentTimeliness)
					state = 2;
			}
		} else {
			// Unauthenticated packets start as not timely. Only the onSecurityCheck listener can
			// accept them.
			currentTimeliness = false;
		}
		
		boolean[] flag = new boolean[] { currentTimeliness };
		agent.onSecurityCheck(this, remoteEngine == null, flag);
		currentTimeliness = flag[0];

		if (currentTimeliness) {
			
			state = 0;
			
			if (remoteEngine == null) {
				if (this.securityLevel > 0) {
					// Stores the remote clock minus local seconds; for example, remote 5000 and
					// local 4000 give 1000. The value 0 means unknown to encodeTimeParams and
					// checkTimeliness, so it becomes 1.
					engine.timeStamp = authoritativeTime - System.currentTimeMillis() / 1000;
					if (engine.timeStamp == 0)
						engine.timeStamp += 1;
					agent.addRequest(engine);
				} else {
					try {
						agent.addEngine(engine.contextName, messageBoots, messageTime);
					} catch (BerException ignored) {
					}
				}
			} else {
				// With engineCount 2, the offset moves only forward, and only for a newer message.
				if (remoteEngine.engineCount == 2) {
					if ((messageBoots > timeOwnBoots)
							|| (messageBoots == timeOwnBoots) && (messageTime > timeOwnClock)) {
						remoteEngine.timeStamp = authoritativeTime - System.currentTimeMillis() / 1000;
						if (remoteEngine.timeStamp == 0)
							remoteEngine.timeStamp += 1;
					}
				}
			}
		} else { // when event was due to timeliness:
			// Other states return without an exception.
			if (state == 2)
				throw new SnmpProtocolException(324);
			else if (state == 4)
				throw new SnmpProtocolException(333);
		}
	}
	
	
	/**
	 * Requests need engineCount 1, while responses, traps and reports need 2. An unknown engine
	 * sets state 4, but timeliness is still checked.
	 */
	public void checkEngineMatch() throws SnmpProtocolException {
		if (this.version != 3)
			return;
		
		if (remoteEngine == null) {
			state = 4;
		} else {
			switch (pduTag) {
			case 160:
			case 161:
			case 165:
			case 163:
			case 166:
				if (remoteEngine.engineCount != 1) {
					state = 4;
					throw new SnmpProtocolException(333);
				}
				break;
	
			case 162:
			case 167:
			case 164:
			case 168:
				if (remoteEngine.engineCount != 2) {
					state = 4;
					throw new SnmpProtocolException(333);
				}
				break;
			}
		}

		checkTimeliness();
	}

	public boolean[] getPermissions() {
		boolean isEventPermitted;
		
		switch (agent.state) {
		case 2:
			isEventPermitted = (parent != null)
					&& ((parent.requestType == 8) || (parent.requestType == 9 && securityLevel > 0));
			break;
		case 3:
			isEventPermitted = true;
			break;
		default:
			isEventPermitted = false;
			break;
		}
		
		return new boolean[] { isEventPermitted };
	}

	/**
	 * The counter is stored as decimal text with type 65 in slot 0.
	 */
	public void setNotificationCounter(String oidName, int counter) {
		varBindCount = 1;
		valueTypes[0] = 65;
		oidNames[0] = oidName;
		values[0] = ByteStrings.toBytes("" + counter);
	}

	/**
	 * Makes this packet agent.currentMessage while its events run, then restores the previous one.
	 * A non-zero requestType afterwards sends a reply.
	 */
	public void processResponse() {
		SnmpPacket prevMessage = agent.currentMessage;
		agent.currentMessage = this;
		
		switch (state) {
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
			boolean[] flag = new boolean[] { (this.flags & 4) != 0 };
			agent.onBadPacket(this, flag);
			setError((BerException) null);

			if (flag[0]) 
				requestType = 11;
			break;

		case 4:
			switch (pduTag) {
			case 160:
			case 161:
			case 165:
			case 163:
			case 166:
				agent.unknownEngineIds++;
				flag = new boolean[] { (this.flags & 4) != 0 };
				agent.onDiscoveryRequest(this, flag);
				setError((BerException) null);
	
				if (flag[0]) {
					// The reply carries this agent's engine id and the time of engines entry 0.
					engine.contextName = agent.getEngineIdRaw();
					engine.timeStamp = ((EngineEntry) agent.engines.elementAt(0)).timeStamp;
						
					setNotificationCounter("1.3.6.1.6.3.15.1.1.4.0", agent.unknownEngineIds);
	
					requestType = 10;
				}
				break;
	
			case 168:
				flag = getPermissions();
				agent.onDiscoveryResponse(this, flag);
				setError((BerException) null);
				if (flag[0]) {

					String userName;
					
					if (this.parent != null) {
						this.parent.engine.contextName = engine.contextName;
						((EngineEntry)agent.engines.elementAt(1)).contextName = engine.contextName;
						userName = this.parent.engine.userName;
					} else {
						userName = engine.userName;
					}

					EngineEntry user = agent.getEngineByName(userName);
					if (user == null) {
						agent.addRequest(engine);
					} else {
						user.contextName = engine.contextName;
					}
				}
				break;
	
			default:
				agent.onError(320, "Invalid or unknown EngineId in packet. Packet ignored.");
				break;
			}
			break;
	
		case 2:
			switch (pduTag) {
			case 160:
			case 161:
			case 165:
			case 163:
			case 166:
				flag = new boolean[] { (this.flags & 4) != 0 };
				agent.onDiscoveryRequestEvent(this, flag);
				setError((BerException) null);
	
				if (flag[0]) {
					requestType = 10;
				}
				break;
	
			case 168:
				flag = getPermissions();
				agent.onDiscoveryResponseEvent(this, flag);
				setError((BerException) null);
	
				if (flag[0]) {
					// Same offset rule as in checkTimeliness, with 0 raised to 1.
					long newClock = authoritativeTime - System.currentTimeMillis() / 1000;
					if (newClock == 0)
						newClock += 1;
					EngineEntry engEntry;
					
					if (this.parent != null )
						((SnmpPacket) parent).engine.timeStamp = newClock;
					
					engEntry = agent.getEngine(engine.contextName);
					
					if (engEntry == null)
						engEntry = agent.createEngine(engine.contextName);
						
					engEntry.timeStamp = newClock;
				}
				break;
	
			default:
				agent.onError(320, "Invalid packet timing paramters. Packet ignored.");
				break;
			}
			break;
	
		default:
			switch (pduTag) {
			case 160: // GetRequest
				// The handler's flag array is not read. Whether to reply depends on errorStatus.
				agent.onGetRequest(this, new boolean[1]);
	
				if (errorStatus != -1)
					requestType = 4;
				break;
	
			case 162: // Response
				agent.onResponse(this);
				break;
	
			case 161: // GetNextRequest
				agent.onGetNextRequest(this, new boolean[1]);
				if (errorStatus != -1)
					requestType = 4;
				break;
	
			case 164:
			case 167:
				agent.onTrap(this);
				break;
	
			case 168: // Report
				agent.onReport(this);
				break;
	
			case 163: // SetRequest
				agent.onSetRequest(this, new boolean[1]);
				if (errorStatus != -1) {
					requestType = 4;
				}
				break;
	
			case 165: // GetBulkRequest
				agent.onGetBulkRequest(this, new boolean[1]);
	
				if (errorStatus != -1)
					requestType = 4;
				break;
	
			case 166: // InformRequest
				agent.onInformRequest(this);
	
				if (this.errorStatus != -1)
					requestType = 4;
				break;
	
			default:
				errorStatus = -1;
				break;
			}
		}

		if (error != null) {
			agent.onBadPacket(this, new boolean[] { false });
		}

		if (requestType != 0) {
			try {
				
				agent.sendPacket(this);
				
			} catch (BerException ex) {
				agent.onError(ex.errorCode, ex.getMessage());
				
			} finally {
				// Cleared even on failure, so the packet is never sent again by mistake.
				requestType = 0;
			}
		}

		agent.currentMessage = prevMessage;
	}

	public void decodeMessage() throws BerException {
		
		try {
			
			message.narrowToElement();
			version = message.readIntAt(0);

			switch (version) {

			case 0:
			case 1:
				community = ByteStrings.toText(message.readBytesAt(1));
				pdu = message.subBuffer(2);
				break;

			case 3:

				BerBuffer globalData = message.subBuffer(1);
				messageId = globalData.readIntAt(0);
				maxSize = globalData.readIntAt(1);
				
				byte[] temp = globalData.readBytesAt(2);
				// flags is the first byte, sign-extended. Bits 1, 2 and 4 are unaffected.
				flags = temp[0];

				securityModel = globalData.readIntAt(3);

				if (securityModel != 3) {
					agent.unsupportedSecLevels++;
					setNotificationCounter("1.3.6.1.6.3.15.1.1.1.0", agent.unsupportedSecLevels);
					state = 1;
					throw new SnmpProtocolException(316,
							"Security model used in incoming packed is not supported.");
				}

				BerBuffer usmSecParams = new BerBuffer(message.readBytesAt(2));

				usmSecParams.narrowToElement();
				
				engine.contextName = usmSecParams.readBytesAt(0);
				// Packs boots above bit 30 and time in the low 31 bits, the layout that
				// checkTimeliness splits.
				authoritativeTime = ( (long)usmSecParams.readIntAt(1) << 31) + ((long)usmSecParams.readIntAt(2) & Integer.MAX_VALUE);
				engine.engineId= usmSecParams.readBytesAt(3);
				authParams = usmSecParams.readBytesAt(4);
				privParams = usmSecParams.readBytesAt(5);
				break;

			default:
				throw new SnmpProtocolException(305,
						"Unsupported SNMP version (" + version + ").");
			}
		} catch (BerException ex) {
			
			if (state == 0)
				state = 8;
			
			// Error 447, the same code that decodeVarBinds treats as end of data, is reported as
			// 317 with the configured size.
			if (ex instanceof BerError && ex.errorCode == 447) {
				int maxPacketSize = ((SnmpEngine)agent).getMaxPacketSizeFromSuper();
				throw new SnmpProtocolException(317, "MaxPacketSize (" + maxPacketSize + ") might be too small.");
			}
			
			throw ex;
		}
	}

	// utility methods

	private static byte[] longToBytes(long source) {
		// Stored as decimal text; for example, 42 becomes "42".
		return ByteStrings.toBytes(source+"");
	}

	private byte setBit (byte num, int pos, boolean state) {
		// pos is a mask, not a bit number. setBit(7, 4, false) gives 3.
		return state ? (byte)(num | pos) : (byte)(num & (~pos));

	}
}
