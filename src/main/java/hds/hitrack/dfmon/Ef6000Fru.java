package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *McData EF6000 Field Replacable Unit, including sub-units like GBICs
 */

final class Ef6000Fru extends FibreSubObject {

	/**
	 * The slot numbers below are also the positions in fields, so they fix the database file
	 * layout.
	 */
	private static final int CODE_BASE = 28000;

	static final int PARENT_SLOT = 0;
	static final int INDEX_SLOT = 1;
	static final int FRU_TYPE_SLOT = 2;
	static final int POSITION_SLOT = 3;
	static final int STATUS_SLOT = 4;
	static final int PART_NUMBER_SLOT = 5;
	static final int SERIAL_NUMBER_SLOT = 6;
	static final int POWER_ON_SLOT = 7;
	static final int TEST_DATE_SLOT = 8;
	/**
	 * SPARE_SLOT equals fields.length, so it has no field of its own.
	 */
	static final int SPARE_SLOT = 9;

	/**
	 * The composite index uses 4 bits of type, 8 bits of code and 8 bits of position. For example,
	 * packId(3, 20, 2) gives 0x31402.
	 */
	static final int TYPE_MASK = 0x000f0000;
	static final int TYPE_SHIFT = 0x10;
	static final int CODE_MASK = 0x0000ff00;
	static final int CODE_SHIFT = 0x8;
	static final int POSITION_MASK = 0x000000ff;


	/**
	 *  FRU values from proprietary Product MIB(s)
	 */
	private final static short[] PRODUCT_OBJECT_IDS = new short[]
	{
			FRU_TYPE_SLOT, POSITION_SLOT, STATUS_SLOT,
			PART_NUMBER_SLOT, SERIAL_NUMBER_SLOT
	};
	/**
	 * PRODUCT_OBJECT_IDS sets which slots, and in what order, go into the getBytes2() record and
	 * the type 1 report.
	 */
	private final static String PRODUCT_ID = "E60F";
	/**
	 *  Default FRU type labels
	 */
	private final static String[] FRU_TYPE_NAMES = new String[]
	{
			null, "Backplane", "CPU", "Serial Crossbar",
			"Center Fan", "Fan", "Power Supply", "Reserved(Not Used)",
			"Longwave, Single-Mode, LC connector, 1 Gig",
			"Shortwave, Multi-Mode, LC Connector, 1 Gig",
			"Mixed, LC Connector, 1 Gig", "SFO Pluggable, 1 Gig",
			"SFO Pluggable, 2 Gig",
			"Longwave, Single-Mode, MT-RJ Connector, 1 Gig",
			"Shortwave, Multi-Mode, MT-RJ Connector, 1 Gig",
			"Mixed, MT-RJ Connector, 1 Gig", "F-Port, Internal, 1 Gig",
			"XPM Port Module, 10 Gig", "IPM Port Module",
			"QPM Port Module, 4 Gig"
	};

	/**
	 *  FRU type labels for composite type 3
	 */
	private final static String[] GBIC_NAMES = new String[]
	{
			null, null, "CPU", null, null, "Fan",
			"Power Supply", null, null, null, null, null, null,
			"Thermal Sensor", null, null, "No GBIC Present",
			"Copper DB9 GBIC", "Copper HSSDC GBIC",
			"Optical Long Wave 1G GBIC",
			"Serial ID GBIC", "Optical Short Wave 1G GBIC",
			"Optical Long Wave 2G GBIC",
			"Optical Short Wave 2G GBIC"
	};


	/**
	 *  FRU type labels for composite type 1
	 */
	private final static String[] MODULE_NAMES = new String[]
	{
			null, "Backplane", "CPU", "Message Path Controller",
			"Central Memory", "Fan", "Power Supply",
			"Operator Panel", "G Port Module: Short Wave, Multimode (GSM)",
			"G Port Module: Long Wave Single-Mode (GLS)",
			"G Port Module: Long Wave Mixed-Mode (GLX)",
			"L Port Module: Short Wave, Multimode (LSM)",
			"G Port Module: Combo GSM/GLS (GXX)"
	};

	/**
	 * STATUS_VALUES is parallel to STATUS_NAMES: both arrays need the same length and order.
	 */
	private final static String[] STATUS_NAMES = new String[]
	{
			"unknown", "Active", "Backup", "Update Busy", "Failed"
	};
	private final static int[] STATUS_VALUES = new int[]
	{
			1, 1, 1, 3, 3
	};


	/**
	 *  For SNMP
	 */
	final static OidNode PRODUCT_MIB_A = new OidNode(Ef6000Sys.PORT_INDEX, 1);
	final static OidNode PRODUCT_MIB_B = new OidNode(Ef6000Sys.FRU_INDEX, 1);
	final static OidNode PRODUCT_MIB_C = new OidNode(Ef6000Sys.COUNT_INDEX, 1);

	final static OidNode PRODUCT_MIB_A_TABLE = new ChildMap(PRODUCT_MIB_A, 1);
	final static OidNode PRODUCT_MIB_B_TABLE = new ChildMap(PRODUCT_MIB_B, 1);
	final static OidNode PRODUCT_MIB_C_TABLE = new ChildMap(PRODUCT_MIB_C, 1);

	/**
	 * The A, B and C tables differ only in their MIB root; the column numbers and target slots are
	 * the same in each.
	 */
	static OidNode[] PRODUCT_OBJECTS_A = new OidNode[]
	{
			new OidEntry(PRODUCT_MIB_A_TABLE, 3, FRU_TYPE_SLOT),
			new OidEntry(PRODUCT_MIB_A_TABLE, 4, POSITION_SLOT),
			new OidEntry(PRODUCT_MIB_A_TABLE, 5, STATUS_SLOT),
			new OidEntry(PRODUCT_MIB_A_TABLE, 6, PART_NUMBER_SLOT),
			new OidEntry(PRODUCT_MIB_A_TABLE, 7, SERIAL_NUMBER_SLOT)
	};
	static OidNode[] PRODUCT_OBJECTS_B = new OidNode[]
	{
			new OidEntry(PRODUCT_MIB_B_TABLE, 3, FRU_TYPE_SLOT),
			new OidEntry(PRODUCT_MIB_B_TABLE, 4, POSITION_SLOT),
			new OidEntry(PRODUCT_MIB_B_TABLE, 5, STATUS_SLOT),
			new OidEntry(PRODUCT_MIB_B_TABLE, 6, PART_NUMBER_SLOT),
			new OidEntry(PRODUCT_MIB_B_TABLE, 7, SERIAL_NUMBER_SLOT)
	};
	static OidNode[] PRODUCT_OBJECTS_C = new OidNode[]
	{
			new OidEntry(PRODUCT_MIB_C_TABLE, 3, FRU_TYPE_SLOT),
			new OidEntry(PRODUCT_MIB_C_TABLE, 4, POSITION_SLOT),
			new OidEntry(PRODUCT_MIB_C_TABLE, 5, STATUS_SLOT),
			new OidEntry(PRODUCT_MIB_C_TABLE, 6, PART_NUMBER_SLOT),
			new OidEntry(PRODUCT_MIB_C_TABLE, 7, SERIAL_NUMBER_SLOT)
	};


	/**
	 *  Constructor for the Ef6000Fru object
	 *
	 *@param  index   object instance index
	 *@param  parent  parent in data store
	 */
	Ef6000Fru(int index, Ef6000Sys parent) {
		// Unlike the other sub-objects here, finishInit() runs inside the lock.
		super('!');
		this.parent = parent;

		// create disk copy of new FRU
		synchronized (DataStore.lock) {
			address = DataStore.findSpace(flags);
			createFields();

			// set object-specific fields
			((LongField) fields[PARENT_SLOT]).setValue(parent.getAddress());
			((IntField) fields[INDEX_SLOT]).setValue(index);
			DataStore.writeRecord(this);	// immediately: finds avail space
			finishInit();
		}
	}


	/**
	 *  Constructor for the Ef6000Fru object
	 *
	 *@param  file           data store file
	 *@exception  IOException  Cannot read from file
	 */
	Ef6000Fru(RandomAccessFile file)
			 throws IOException {
		super('!');
		parent = null;

		createFields();
		DataField.readAll(fields, file);
		finishInit();
	}


	/**
	 *  Initialize non-data fields
	 */
	private void finishInit() {
		// Type, code and position are all taken from the composite id in INDEX_SLOT, not from SNMP
		// values.
		int objId = getFieldInt(INDEX_SLOT);
		number = new Integer(objId);

		slot = PARENT_SLOT;

		// choose appropriate code labels
		switch (getType(objId)) {
			// Types 3 and 1 swap in their own label tables; any other type keeps FRU_TYPE_NAMES.
			case 3:
				((EnumField) fields[FRU_TYPE_SLOT]).setLabels(GBIC_NAMES);
				break;
			case 1:
				((EnumField) fields[FRU_TYPE_SLOT]).setLabels(MODULE_NAMES);
				break;
		}
		((EnumField) fields[FRU_TYPE_SLOT]).setValue(getCode(objId));

		// change from 1-based into 0-based
		int position = getPosition(objId) - 1;
		((FieldByte) fields[POSITION_SLOT]).setInt(position);

		// For id 0x31402 the name is "FRU [20,1]", because the position has already been made
		// 0-based.
		name = new StringBuffer().append("FRU [").append(getCode(objId)).append(',').append(
				position).append(']').toString();
	}


	/**
	 *  Create data fields; their order determines the database file format.
	 */
	private void createFields() {
		// Nine entries cover slots 0 to 8; SPARE_SLOT has no field.
		fields = new DataField[9];

		fields[PARENT_SLOT] = new LongField("Parent Ef6000Sys Address");
		fields[INDEX_SLOT] = new IntField("Index");
		fields[FRU_TYPE_SLOT] = new EnumField("FRU Type", FRU_TYPE_NAMES);
		fields[POSITION_SLOT] = new FieldByte("FRU Position");

		fields[STATUS_SLOT] = new EnumField("Status", STATUS_NAMES, STATUS_VALUES);
		fields[POWER_ON_SLOT] = new ShortField("Power On Time");
		fields[PART_NUMBER_SLOT] = new InputField("Part Number", 64);
		fields[SERIAL_NUMBER_SLOT] = new InputField("Serial Number", 64);
		fields[TEST_DATE_SLOT] = new InputField("Test Date", 64);
		modified = false;
	}


	/**
	 *  Create composite id for database index.
	 *
	 *@param  type      type of sub-field
	 *@param  code      FRU code from proprietary Product MIB
	 *@param  position  position within stack
	 *@return           Composite id to use for database index
	 */
	static int packId(int type, int code, int position) {
		// The parts are not masked, so a code above 255 or a position above 255 spills into the
		// next part of the id.
		return type << TYPE_SHIFT | code << CODE_SHIFT | position;
	}


	/**
	 *  Proprietary Product MIB matching request
	 *
	 *@param  mibId  MIB id
	 *@return        Collection of object tags
	 */
	static OidNode[] getProductObjects(int mibId) {
		// Both mibId 2 and any unknown id fall through to table A; only unknown ids are logged.
		switch (mibId) {
			case 1:
				return PRODUCT_OBJECTS_B;
			case 2:
				break;
			case 3:
				return PRODUCT_OBJECTS_C;
			default:
				LogWriter.addEntry(28601,
						new StringBuffer().append("INVALID ProductMIB: ").append(mibId).toString());
				break;
		}
		return PRODUCT_OBJECTS_A;
	}


	/**
	 *  Proprietary Product MIB matching request
	 *
	 *@param  mibId  MIB id
	 *@return        Top of the tree
	 */
	static OidNode getProductObject(int mibId) {
		// This must map mibId the same way as getProductObjects(), so the table root and its
		// entries agree.
		switch (mibId) {
			case 1:
				return PRODUCT_MIB_B_TABLE;
			case 2:
				break;
			case 3:
				return PRODUCT_MIB_C_TABLE;
			default:
				LogWriter.addEntry(28601,
						new StringBuffer().append("INVALID ProductMIB: ").append(mibId).toString());
				break;
		}
		return PRODUCT_MIB_A_TABLE;
	}


	/**
	 *  FRU code part from composite database index.
	 *
	 *@param  inx  Composite id to use for database index
	 *@return      FRU code from proprietary Product MIB
	 */
	static int getCode(int inx) {
		// Example: 0x31402 gives code 0x14, which is 20.
		return (inx & CODE_MASK) >> CODE_SHIFT;
	}


	/**
	 *  FRU position part from composite database index.
	 *
	 *@param  inx  Composite id to use for database index
	 *@return      position within stack
	 */
	static int getPosition(int inx) {
		return (inx & POSITION_MASK);
	}


	/**
	 *  FRU type part from composite database index.
	 *
	 *@param  inx  Composite id to use for database index
	 *@return      type of sub-field
	 */
	static int getType(int inx) {
		// Example: 0x31402 gives type 3.
		return (inx & TYPE_MASK) >> TYPE_SHIFT;
	}


	/**
	 *  Resolve parent from data store and register with it.
	 */
	void onAdded() {
		// The parent is found by the address kept in PARENT_SLOT, so that field must be set or
		// read before this runs.
		parent = (Ef6000Sys) DataStore.getSpecific(fields[PARENT_SLOT].getMaxLength());
		parent.addSubObject(slot, this);
	}


	byte[] getBytes2() {
		return DataField.buildRecord(PRODUCT_ID, fields, PRODUCT_OBJECT_IDS);
	}


	/**
	 *  Formatted content.
	 *
	 *@param  type  layout: 0=field list 1=report
	 *@return       formatted as HTML
	 */
	static String getHtml(int type) {
		final String SUB_NAME = "McData (Ef6000) FRU";
		Ef6000Fru tmp = null;
		try {
			tmp = new Ef6000Fru(null);
		}
		catch (Exception e) {
		}

		if (tmp != null) {
			switch (type) {
				case 0:
					return DataField.layoutHtmlDataStore(tmp.fields,
							tmp.getKey(), SUB_NAME);

				case 1:
					return DataField.layoutHtmlReport(tmp.fields, PRODUCT_OBJECT_IDS,
							PRODUCT_ID, SUB_NAME);

				default:
					return new StringBuffer().append("<p>Bad Type: ").append(type).append("</p>\n").toString();
			}
		}
		else
			return "<p>No Ef6000Fru object!</p>\n";
	}


	/**
	 *  Latest value.
	 *
	 *@param  objId      SNMP fibre channel objId
	 *@param  val        Latest value
	 *@param  mibId      Proprietary Product MIB id
	 *@return            True iff update is important enough to force next broadcast
	 */
	boolean store(int[] objId, String val, int mibId) {
		// don't care about last 2 OID objects
		objId[objId.length - 1] = 0;
		// The last two elements are zeroed, so every FRU row matches one entry; this changes the
		// caller's array.
		objId[objId.length - 2] = 0;

		int inx = OidNode.indexOf(objId, getProductObjects(mibId));
		if (inx >= 0) {
			modified = true;	// assume value changed
			fields[inx].setValue(val);
			// A broadcast is forced only when the stored slot is TEST_DATE_SLOT.
			return (inx == TEST_DATE_SLOT);
		}
		else {
			if (Config.hasFlag(64))
				LogWriter.addEntry(28602,
						new StringBuffer().append(
						"Ef6000Fru ILLEGAL ObjId: ").append(SnmpOid.formatOid(objId)).toString());
			return false;
		}
	}


	/**
	 *  Label for collection information.
	 *
	 *@return    The short description of object
	 */

	public String toString() {
		return new StringBuffer().append("EF6000 FRU Index[").append(fields[INDEX_SLOT]).append("] Code[").append(
				fields[FRU_TYPE_SLOT]).append("] Position [").append(fields[POSITION_SLOT]).append(
				']').toString();
	}

}
