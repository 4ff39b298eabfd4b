package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

//
// This is the class which stores records for the Port table (Cisco MDS
// FC switch).
//
final class CiscoPortRecord extends FibreSubObject
{
	/**
	 * 27 seconds, expressed in milliseconds.
	 */
	private static final int TIMEOUT_MS = 27 * 1000;

	/**
	 * Each constant below 28 names one slot of the 28-entry fields array built in createFields, so
	 * values must stay unique and in that range.
	 */
	static final int FIELD_FCPH_VERSION = 0;
	static final int FIELD_ADMIN_MODE = 1;
	static final int FIELD_OPER_MODE = 2;
	static final int FIELD_IF_SPEED = 3;
	static final int FIELD_BEACON = 4;
	static final int FIELD_OPER_STATUS_CAUSE = 5;
	static final int FIELD_ADMIN_TRUNK_MODE = 6;
	static final int FIELD_OPER_TRUNK_MODE = 7;
	static final int FIELD_BB_CREDIT_MODEL = 8;
	static final int FIELD_TRANSMITTER_TYPE = 9;
	static final int FIELD_CONNECTOR_TYPE = 10;
	static final int FIELD_INDEX = 11;
	static final int FIELD_FC_BB_CREDIT = 12;
	static final int FIELD_RX_DATA_SIZE = 13;
	static final int FIELD_OPER_RX_BB_CREDIT = 14;
	static final int FIELD_CHANNEL_IF_INDEX = 15;
	static final int FIELD_HOLD_TIME = 16;
	static final int FIELD_ADMIN_RX_BB_CREDIT = 17;
	static final int FIELD_ADMIN_RX_BB_CREDIT_ISL = 18;
	static final int FIELD_ADMIN_RX_BB_CREDIT_FX = 19;
	static final int FIELD_PARENT_ADDRESS = 20;
	static final int FIELD_WWN = 21;
	static final int FIELD_OPER_STATUS_DESC = 22;
	static final int FIELD_SERIAL = 23;
	static final int FIELD_REVISION = 24;
	static final int FIELD_VENDOR = 25;
	static final int FIELD_SFP_SERIAL = 26;
	static final int FIELD_PART_NUMBER = 27;
	static final int FIELD_SPARE = 28;
	/**
	 * Not a slot: passing this to fieldText yields the decoded port description instead of a
	 * stored field's text.
	 */
	static final int FIELD_NONE = -1;

	//
	// Order our fields
	//
	private final short[] fieldOrder = { FIELD_INDEX,
		FIELD_WWN,
		FIELD_ADMIN_MODE,
		FIELD_OPER_MODE,
		FIELD_IF_SPEED,
		FIELD_BEACON,
		FIELD_CHANNEL_IF_INDEX,
		FIELD_OPER_STATUS_CAUSE,
		FIELD_OPER_STATUS_DESC,
		FIELD_ADMIN_TRUNK_MODE,
		FIELD_OPER_TRUNK_MODE,
		FIELD_BB_CREDIT_MODEL,
		FIELD_HOLD_TIME,
		FIELD_TRANSMITTER_TYPE,
		FIELD_CONNECTOR_TYPE,
		FIELD_SERIAL,
		FIELD_REVISION,
		FIELD_VENDOR,
		FIELD_SFP_SERIAL,
		FIELD_PART_NUMBER,
		FIELD_ADMIN_RX_BB_CREDIT,
		FIELD_ADMIN_RX_BB_CREDIT_ISL,
		FIELD_ADMIN_RX_BB_CREDIT_FX,
		FIELD_OPER_RX_BB_CREDIT,
		FIELD_RX_DATA_SIZE
	};

	/**
	 * Entry 0 of each label table is null, so the first real label sits at position 1.
	 */
	private static final String[] bbCreditModes = { null,
					"regular", "alternate" };
	private static final String[] operStatusCauses = { null,
					"Other", "None", "HW Failure",
					"Loopback Diag Failure", "Error Disabled",
					"SW Failure", "Link Failure", "Offline",
					"Non Participating", "Initializing",
					"VSAN Inactive", "Admin Down",
					"Channel Admin Down",
					"Channel Oper Suspended",
					"Channel Config in Progress",
					"RCF in Progress", "ELP Failure Isolation",
					"ESC Failure Isolation", "Domain Overlap Isolation",
					"Domain Addr Assign Failure Isolation",
					"Domain Other Side Port Isolation",
					"Domain Invalid RCF Received",
					"Domain Manager Disabled",
					"Zone Merge Failure Isolation",
					"VSAN Mismatch Isolation",
					"Parent Down", "SRC Port Not Bound",
					"Interface Removed",
					"FCOT Not Present",
					"FCOT Vendor Not Supported",
					"Incompatible Admin Mode",
					"Incompatible Admin Speed",
					"Suspended by Mode",
					"Suspended by Speed",
					"Suspended by WWN",
					"Domain Max ReTx Failure",
					"EPP Failure",
					"Port VSAN Mismatch Isolation",
					"Loopback Isolation",
					"Upgrade in Progress",
					"Incompatible Admin Rx BB Credit",
					"Incompatible Admin Rx Buffer Size",
					"Port Channel Members Down",
					"Zone Remote No Resp Isolation",
					"First port Up as E-Port",
					"First Port Not Up",
					"Peer FC IP Port Closed Connection",
					"Peer FC IP Port Reset Connection",
					"FC IP Port Max Re-Tx",
					"FC IP Port Keep-Alive Timer Expire",
					"FC IP Port Persist Timer Expire",
					"FC IP Port Src Link Down",
					"FC IP Port Src Admin Down",
					"FC IP Port Admin Cfg Change",
					"FC IP Src Port Removed",
					"FC IP Src Module Not Online",
					"Invalid Config.",
					"Port Bind Failure",
					"Port Fabric Bind Failure",
					"No Common VSAN Isolation",
					"FICON VSAN Down",
					"Invalid Attachment",
					"Port Blocked",
					"Incompatible Admin Port Rx BB-credit Perf. Buffers",
					"Too Many invalid FLOGIs",
					"Denied Due to Port Binding",
					"ELP Failure Rev MisMatch",
					"ELP Failure Class F-Param Error",
					"ELP Failure Class N-Param Error",
					"ELP Failure Unknown Flow Ctl. Code",
					"ELP Failure Invalid Flow Ctl. Code",
					"ELP Failure Invalid Port Name",
					"ELP Failure Invalid Switch Name",
					"ELP Failure R_A_TOV or E_D_TOV MisMatch",
					"ELP Failure Loopback Detected",
					"ELP Failure Invalid Tx BB Credit",
					"ELP Failure Invalid PayLoad Size",
					"Bundle Mis-Config",
					"Bit-Err Rate Threshold Exceeded",
					"Link Fail - Link Reset",
					"Link Fail - Port Init Fail",
					"Link Fail - Port Unusable",
					"Link Fail - Loss of Signal",
					"Link Fail - Loss of Sync",
					"Link Fail - NOS Rcvd",
					"Link Fail - OLS Rcvd",
					"Link Fail - Debounce Timeout",
					"Link Fail - LR Rcvd B2B",
					"Link Fail - Credit Loss",
					"Link Fail - Rx-Q Overflow",
					"Link Fail - Too Many INTR",
					"Link Fail - LIP Rcvd B2B",
					"Link Fail - Credit Loss B2B",
					"Link Fail - OPN Timeout B2B",
					"Link Fail - OPN Returned B2B",
					"Link Fail - LIP F8 Rcvd.",
					"Link Fail - Line Card Port Shutdown",
					"FCSP Authentication Failure",
					"FCOT Checksum Error",
					"Ohms Ext LB Test",
					"Invalid Fabric Bind Exch.",
					"TOV MisMatch",
					"FiCon Not Enabled",
					"FiCon No Port Number",
					"FiCon Being Enabled"
					};
	private static final String[] adminModes = { null,
					"Auto", "F", "FL", "E", "B", "FX", "SD",
					"TL", "N", "NL", "NX", "TE", "FV", "Down"
					};
	private static final String[] interfaceSpeeds = { null,
					"Auto", "1 Gbit", "2 Gbit" };
	private static final String[] trunkModes = { null,
					"Non Trunk", "Trunk", "Auto" };
	private static final String[] transmitterTypes = { null,
					"Unknown", "Long Wave Laser",
					"Short Wave Laser",
					"LongWave Laser Cost Reduced",
					"Electrical"
					};
	private static final String[] connectorTypes = { null,
					"Unknown", "Other", "GBIC", "Embedded",
					"GLM", "GBIC with Serial ID",
					"GBIC without Serial ID",
					"SFP with Serial ID",
					"SFP without Serial ID"
					};
	//
	// Category for each of the operational status causes above:
	//
	private static final int[] causeCategories = {
		1, 1, 1, 3, 2, 2, 3, 2, 4, 1, 1, 4, 4, 4, 4, 1, 4, 2, 2, 1, 4, 4, 4, 4, 4, 4, 4, 4,
		4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2, 4, 2, 2, 2,
		4, 4, 4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
		2, 2, 2, 2, 2, 2
	};
	private static int[] cachedIndexes = null;
	//
	// Our OID details
	//
	static final OidNode rootType =
			new ChildMap(CiscoSys.PORT_TYPE, 1);
	/**
	 * OID chain: rootType, then portType, then indexType (sub-id 1) and channelType (sub-id 2),
	 * with componentType under channelType holding the per-field sub-ids.
	 */
	static final OidNode portType =
			new ChildMap(CiscoPortRecord.rootType, 1);
	static final OidNode indexType =
			new OidNode(CiscoPortRecord.portType, 1);
	static final OidNode channelType =
			new OidNode(CiscoPortRecord.portType, 2);
	static final OidNode componentType =
			new ChildMap(CiscoPortRecord.channelType, 1);
	//
	// Describe the component fields - not necessarily in the order of the
	//  field indexes, but in the order that makes life easiest.
	//
	static final OidNode[] fieldDefinitions = {
		new OidEntry(CiscoPortRecord.componentType,
			1, FIELD_WWN, 2),
		new OidEntry(CiscoPortRecord.componentType,
			2, FIELD_ADMIN_MODE),
		new OidEntry(CiscoPortRecord.componentType,
			3, FIELD_OPER_MODE),
		new OidEntry(CiscoPortRecord.componentType,
			4, FIELD_IF_SPEED, 2),
		new OidEntry(CiscoPortRecord.componentType,
			5, FIELD_BEACON, 2),
		new OidEntry(CiscoPortRecord.componentType,
			6, FIELD_CHANNEL_IF_INDEX, 2),
		new OidEntry(CiscoPortRecord.componentType,
			7, FIELD_OPER_STATUS_CAUSE),
		new OidEntry(CiscoPortRecord.componentType,
			8, FIELD_OPER_STATUS_DESC),
		new OidEntry(CiscoPortRecord.componentType,
			9, FIELD_ADMIN_TRUNK_MODE),
		new OidEntry(CiscoPortRecord.componentType,
			15, FIELD_BB_CREDIT_MODEL, 2),
		new OidEntry(CiscoPortRecord.componentType,
			16, FIELD_HOLD_TIME, 2),
		new OidEntry(CiscoPortRecord.componentType,
			17, FIELD_TRANSMITTER_TYPE, 2),
		new OidEntry(CiscoPortRecord.componentType,
			18, FIELD_CONNECTOR_TYPE, 2),
		new OidEntry(CiscoPortRecord.componentType,
			19, FIELD_SERIAL, 2),
		new OidEntry(CiscoPortRecord.componentType,
			20, FIELD_REVISION, 2),
		new OidEntry(CiscoPortRecord.componentType,
			21, FIELD_VENDOR, 2),
		new OidEntry(CiscoPortRecord.componentType,
			22, FIELD_SFP_SERIAL, 2),
		new OidEntry(CiscoPortRecord.componentType,
			23, FIELD_PART_NUMBER, 2),
		new OidEntry(CiscoPortRecord.componentType,
			24, FIELD_ADMIN_RX_BB_CREDIT, 2),
		new OidEntry(CiscoPortRecord.componentType,
			25, FIELD_ADMIN_RX_BB_CREDIT_ISL, 2),
		new OidEntry(CiscoPortRecord.componentType,
			26, FIELD_ADMIN_RX_BB_CREDIT_FX, 2),
		new OidEntry(CiscoPortRecord.componentType,
			27, FIELD_OPER_RX_BB_CREDIT, 2),
		new OidEntry(CiscoPortRecord.componentType,
			28, FIELD_RX_DATA_SIZE, 2),
		new OidEntry(CiscoPortRecord.componentType,
			10, FIELD_OPER_TRUNK_MODE)
	};

	//
	// Creates a new instance of us, associated with the specified parent.
	//
	CiscoPortRecord(int index, CiscoSys parent)
	{
		// createFields must run before any fields[] access below.
		super('U');

		createFields();
		this.parent = parent;

		((IntField) fields[FIELD_INDEX]).setValue(index);

		//
		// And, we have to store the parent's address in order to
		//  support the data-linking between its records:
		//
		((LongField) fields[FIELD_PARENT_ADDRESS]).setValue(
				this.parent.getAddress());

		// Choosing a free position and writing the record happen under one DataStore lock, so no
		// other lock holder can claim the same space in between.
		synchronized (DataStore.lock)
		{
			//
			// Try to reuse a deleted position...
			//
			address = DataStore.findSpace(flags);
			DataStore.writeRecord(this);
		}
		// Reads FIELD_INDEX, so the index must already be set.
		setIdentity();
	}

	//
	// Creates an instance from the specified file position.
	//
	CiscoPortRecord(RandomAccessFile file) throws IOException
	{
		super('U');
		createFields();

		// Fills the fields in array order. parent stays unset here; onAdded resolves it from the
		// stored parent address.
		DataField.readAll(fields, file);

		setIdentity();
	}

	//
	// Assign identity strings to ourselves on creation/load [private]
	//
	private void setIdentity()
	{
		name = "Port [" + getFieldText(FIELD_INDEX) + ']';
		// Parses the index text back into an Integer; text that is not plain decimal throws
		// NumberFormatException.
		number = new Integer(getFieldText(FIELD_INDEX));
		// Always slot 1, which onAdded hands to the parent's attachPort.
		slot = 1;
	}

	//
	// Creates all the field handling objects that we will be using....
	// This needs to be in the same order as all the other field-related
	// arrays!!!!!
	//
	private void createFields()
	{
		// Indexes 0 to 27 are filled below; any field constant at 28 or above has no slot here.
		fields = new DataField[28];

		fields[FIELD_FCPH_VERSION] = new FieldByte(
				"FCPH Version");
		fields[FIELD_ADMIN_MODE] = new EnumField(
				"Admin. Mode", adminModes);
		// Oper mode shares the admin mode label table.
		fields[FIELD_OPER_MODE] = new EnumField(
				"Oper. Mode", adminModes);
		fields[FIELD_IF_SPEED] = new EnumField(
				"I/F Speed", interfaceSpeeds);
		fields[FIELD_BEACON] = new EnumField(
				"Beacon", SnmpOid.BOOL_LABELS);
		// This is the only field that also gets a category table, one entry per cause.
		fields[FIELD_OPER_STATUS_CAUSE] = new EnumField(
				"Oper. Status Cause", operStatusCauses,
						causeCategories);
		fields[FIELD_ADMIN_TRUNK_MODE] = new EnumField(
				"Admin. Trunk Mode", trunkModes);
		fields[FIELD_OPER_TRUNK_MODE] = new EnumField(
				"Oper. Trunk Mode", trunkModes);
		fields[FIELD_BB_CREDIT_MODEL] = new EnumField(
				"BB Credit Model", bbCreditModes);
		fields[FIELD_TRANSMITTER_TYPE] = new EnumField(
				"Transmitter Type", transmitterTypes);
		fields[FIELD_CONNECTOR_TYPE] = new EnumField(
				"Connector Type", connectorTypes);
		fields[FIELD_INDEX] = new IntField("Index");
		fields[FIELD_FC_BB_CREDIT] = new IntField(
				"FC BB Credit");
		fields[FIELD_RX_DATA_SIZE] = new IntField(
				"Rx Data Size");
		fields[FIELD_OPER_RX_BB_CREDIT] = new IntField(
				"Oper Rx BB Credit");
		fields[FIELD_CHANNEL_IF_INDEX] = new IntField(
				"Channel I/F Index");
		fields[FIELD_HOLD_TIME] = new IntField("Hold Time");
		fields[FIELD_ADMIN_RX_BB_CREDIT] = new IntField(
				"Admin Rx BB Credit");
		fields[FIELD_ADMIN_RX_BB_CREDIT_ISL] = new IntField(
				"Admin Rx BB Credit Mode ISL");
		fields[FIELD_ADMIN_RX_BB_CREDIT_FX] = new IntField(
				"Admin Rx BB Credit Mode Fx");
		fields[FIELD_PARENT_ADDRESS] = new LongField(
				"Parent CiscoSys Address");
		fields[FIELD_WWN] = new InputField("I/F WWN", 40);
		fields[FIELD_OPER_STATUS_DESC] = new InputField(
				"Oper Status Description", 40);
		fields[FIELD_SERIAL] = new InputField("Serial Nr.", 40);
		fields[FIELD_REVISION] = new InputField("Revision", 40);
		fields[FIELD_VENDOR] = new InputField("Vendor", 40);
		fields[FIELD_SFP_SERIAL] = new InputField(
				"SFP Serial ID Data", 40);
		fields[FIELD_PART_NUMBER] = new InputField("Part Number", 40);
	}

	//
	// This overrides the base class method to return fields in the way
	// that is most suitable for our MDS.
	//
	// For Switch ports, the Index field is used to make bit fields for
	// each of the card, module/sub-card and channel.
	//
	// The information is: card type, ID, channel number, and sub-card, if any.
	//
	String getFieldText(int fieldIndex)
	{
		String result = "Port";
		int val, card, channel, subCard;

		// Any real field index goes to the base class; only FIELD_NONE is decoded here.
		if (fieldIndex != FIELD_NONE)
			return(super.getFieldText(fieldIndex));

		val = (int) fields[FIELD_INDEX].getMaxLength();
		// The top byte selects the interface type. The shift is signed, so an index with the high
		// bit set is negative and falls to the hex default.
		switch (val >> 24)
		{
		case 1:
		case 2:
			// Card is bits 19-23, channel bits 12-18, sub-interface the low 12 bits. Example:
			// 0x01081000 gives card 1, channel 1, sub 0, shown as "Physical FC: Linecard-2
			// Port-2".
			card = (val & 0x00f80000) >> 19;
			channel = (val & 0x0007f000) >> 12;
			subCard = val & 0x00000fff;

			//
			// Deal with a physical FC/Ethernet segment:
			//
			if ((val >> 24) == 1)
				result = "Physical FC";
			else
				result = "Physical Eth";
			// Card and channel are shown 1-based; the sub-interface number is shown as stored.
			result += ": Linecard-" + String.valueOf(card + 1)
				+ " Port-" + String.valueOf(channel + 1);

			//
			// If there is a sub-interface, it means virtual
			// or pseudo-ports configured INSIDE THIS PORT!!!
			//
			if (subCard != 0)
				result += " SubIF-" + String.valueOf(subCard);
			break;

		case 4:
			channel = val & 0x000000ff;
			subCard = (val & 0x000fff00) >> 12;
			card = (val & 0x00f00000) >> 19;

			//
			// Deal with a port channel:
			//
			result = "Port-Channel: sub-" + String.valueOf(card)
				+ "arg-" + String.valueOf(subCard)
				+ "channel-num" + String.valueOf(channel);
			break;

		// Same card and channel bit layout as physical ports, but no sub-interface is shown.
		case 5:
		case 11:
			//
			// Deal with a management supervisor or iSCSI port:
			//
			card = (val & 0x00f80000) >> 19;
			channel = (val & 0x0007f000) >> 12;

			if ((val >> 24) == 5)
				result = "Management-Sup";
			else
				result = "iSCSI";
			result += ": Linecard-" + String.valueOf(card + 1)
				+ " Port-" + String.valueOf(channel + 1);
			break;

		// Unlike physical ports, the low 12 bits are shown 1-based here as the VSAN number.
		case 8:
			card = (val & 0x00f80000) >> 19;
			channel = (val & 0x0007f000) >> 12;
			subCard = val & 0x00000fff;

			//
			// Deal with a VSAN:
			//
			result = "VSAN: Linecard-" + String.valueOf(card + 1)
				+ " Port-" + String.valueOf(channel + 1)
				+ " VSAN-" + String.valueOf(subCard + 1);
			break;

		//
		// Tunnels: we just extract the tunnel number.
		//
		case 10:
			// Only the low 12 bits are kept, shown without adding 1.
			subCard = val & 0x00000fff;
			result = "FCip: Tunnel-" + subCard;
			break;

		case 15:
			card = val & 0x00000fff;
			result = "fcmpls-tnnl: Tunnel-" + card;
			break;

		default:
			//
			// Otherwise, we can't decode it & need to display
			// the value:
			//
			result = NetUtil.toHex(val, 8);
			break;
		}
		return(result);
	}

	//
	// We use this to attach ourselves to our parent!
	//
	void onAdded()
	{
		//
		// Attach ourselves to our parent:
		//
		parent = (CiscoSys) DataStore.getSpecific(fields[FIELD_PARENT_ADDRESS].getMaxLength());
		// The stored address must name a CiscoSys record, or the cast above throws
		// ClassCastException.
		parent.addSubObject(slot, this);
	}

	//
	// This returns our byte image in a transportable form.
	//
	byte[] getBytes2()
	{
		// fieldOrder leaves out FCPH version, FC BB credit and parent address, so those are never
		// passed as part of the order.
		return(DataField.buildRecord("CPTA", fields, fieldOrder));
	}

	//
	// Renders an HTML table describing our record layout.
	//
	static String renderTable(int type)
	{
		CiscoPortRecord rec = null;

		try
		{
			// With a single null argument this resolves to the file constructor. Any exception
			// leaves rec null, and it is reported as a missing object below.
			rec = new CiscoPortRecord(null);
		}
		catch (Exception e)
		{
			//
			// Reported below as a missing object.
			//
		}
		if (rec == null)
			return("<p>No CiscoMdsPort object!</p>\n");

		switch (type)
		{
		// Type 0 is the DataStore layout and 1 the report-file layout, matching the values
		// ShowLayoutsPage passes in.
		case 0:
			return(DataField.layoutHtmlDataStore(rec.fields,
				rec.getKey(), "Cisco MDS Port"));

		case 1:
			return(DataField.layoutHtmlReport(rec.fields,
				rec.fieldOrder, "CPTA", "Cisco MDS Port"));

		default:
			return("<p>Bad Type: " + type + "</p>\n");
		}
	}

	//
	// This handles updating a field value from a non-repeated record.
	//
	boolean handleFieldValue(int[] oid, String value,
						int[] indexCache)
	{
		int fieldIndex;

		//
		// First, determine which field we should be updating:
		//
		fieldIndex = OidNode.indexOf(oid,
				fieldDefinitions, indexCache);

		//
		// Make sure that we got a valid field value!
		//
		if (fieldIndex < 0)
		{
			//
			// Do we need to do any more?
			//
			if (Config.hasFlag(64))
			{
				// Unmatched OIDs are logged only when config flag 64 is set. Either way the value
				// is dropped and false is returned.
				LogWriter.addEntry(27410,
					"Invalid Object: "
					+ SnmpOid.formatOid(oid));
			}
			return(false);
		}
		//
		// Set the new value!
		//
		fields[fieldIndex].setValue(value);
		// The last entry of fieldDefinitions is the sub-id 10 trunk-mode entry, not the highest
		// sub-id. Reordering that array changes when a record counts as complete.
		modified = true;

		//
		// Returns false once the last defined field has been received.
		//
		return(fieldIndex != fieldDefinitions[
			fieldDefinitions.length - 1].getIndex());
	}

	/**
	* Returns a summary of this object suitable for display in output
	* streams which use ASCII.
	* @return a <code>String</code> describing this object.
	*/
	public String toString()
	{
		StringBuffer sb;

		sb = new StringBuffer("Cisco MDS Port: ");

		// FIELD_NONE gives the decoded port description, not a stored field.
		sb.append(getFieldText(FIELD_NONE));
		sb.append(" DataStore Address 0x");
		sb.append(NetUtil.toHex(getAddress(), 8));

		return(sb.toString());
	}
}
