package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * McData EOS FRU table entry.
 */
final class McDataEosFru extends FibreSubObject {

	/** Base number for log entries. */
	private static final int EXCEPTION_BASE = 29000;

	/** Index of integer field 'Index'. */
	static final int FIELD_INDEX = 0;
	/** Index of long field 'Parent'. */
	static final int FIELD_PARENT = 1;
	/** Index of enumeration field 'Status'. */
	static final int FIELD_STATUS = 2;
	/** Index of input field 'Part Number'. */
	static final int FIELD_PART_NUMBER = 3;
	/** Index of input field 'Serial Number'. */
	static final int FIELD_SERIAL_NUMBER = 4;
	/** Index of integer field 'Power On Hours'. */
	static final int FIELD_POWER_ON_HOURS = 5;
	/** Index of input field 'Final Test Date'. */
	static final int FIELD_TEST_DATE = 6;
	/** Index of integer field 'Error Code'. */
	static final int FIELD_ERROR_CODE = 7;
	/** Index of input field 'OEM Part Number'. */
	static final int FIELD_OEM_PART_NUMBER = 8;
	/** Field index 9, not created by createFields(). */
	static final int FIELD_RESERVED_9 = 9;
	/** Field index 10, not created by createFields(). */
	static final int FIELD_RESERVED_10 = 10;

	/**
	 * Mask to strip the fru type from the slot.
	 */
	static final int SLOT_MASK = 0x03ff;

	/**
	 * Names of the fru status values.
	 * 
	 * @see #STATUS_CODES
	 */
	private static final String[] STATUS_NAMES = { "Unknown", "Active",
		"Backup", "Update Busy", "Failed" };

	/**
	 * Field names for the fru types. The type codes are just the array index.
	 */
	static final String[] FRU_TYPE_NAMES = new String[] { null, "None",
			"Backplane", "Processor", "Switch Module",
			"Fan Tray-Front Bottom Fan", "Fan Tray-Front Top Fan",
			"Fan Tray-Rear Bottom Fan", "Fan Tray-Rear Top Fan",
			"Power Supply", "Power Transfer Module", "Line Module",
			"10G Optical Paddle", "2G Optical Paddle", "GBIC", "LMQ", "LMX",
			"LMO", "18", "19", "SWX", "21", "22", "Optics SFP", "Optics XFP" };

	/**
	 * Status codes to match the status names.
	 * 
	 * @see #STATUS_NAMES
	 */
	private static final int[] STATUS_CODES = new int[] { 0, 4, 1, 4, 4, 3 };

	/** Field indices for reports. */
	private static final int[] REPORT_FIELDS = new int[] { FIELD_STATUS,
			FIELD_PART_NUMBER, FIELD_SERIAL_NUMBER, FIELD_POWER_ON_HOURS,
			FIELD_TEST_DATE, FIELD_ERROR_CODE, FIELD_OEM_PART_NUMBER, };

	/**
	 * Oid node for the syntax of index oids for instances of this class. Use to
	 * test if a specific oid names this class.
	 */
	static final OidNode ROOT_ENTRY = new OidNode(McdEosSys.fruNode, 1);

	/** Parent oid node. */
	static final OidNode PARENT_ENTRY = new ChildMap(ROOT_ENTRY, 1);

	/**
	 * Oid node for the top level fields of this class. Shared by all
	 * instances.
	 * <p>
	 * This is the list of oid->field mappings for McData EOS FRU instances.
	 */
	static final OidNode[] CHILD_ENTRIES = new OidNode[] {
			new OidEntry(PARENT_ENTRY, 3, McDataEosFru.FIELD_STATUS),
			new OidEntry(PARENT_ENTRY, 4,
					McDataEosFru.FIELD_PART_NUMBER),
			new OidEntry(PARENT_ENTRY, 5,
					McDataEosFru.FIELD_SERIAL_NUMBER),
			new OidEntry(PARENT_ENTRY, 6,
					McDataEosFru.FIELD_POWER_ON_HOURS),
			new OidEntry(PARENT_ENTRY, 7, McDataEosFru.FIELD_TEST_DATE),
			new OidEntry(PARENT_ENTRY, 8, McDataEosFru.FIELD_ERROR_CODE),
			new OidEntry(PARENT_ENTRY, 9,
					McDataEosFru.FIELD_OEM_PART_NUMBER), };

	/**
	 * Creates a new instance of this object using the given details.
	 * <p>
	 * The new object is created and written to the data store.
	 * 
	 * @param index
	 *            The packed index.
	 * @param parentAddress
	 *            The data store address of the parent object to link to.
	 */
	McDataEosFru(int index, long parentAddress) {
		// Record flag 'r' identifies this class in the data store.
		super('r');
		// Allocating, filling and writing happen under the store lock, so no other thread can
		// claim the same space before this record is written.
		synchronized (DataStore.lock) {
			address = DataStore.findSpace(flags);
			createFields();
			((LongField) fields[FIELD_PARENT]).setValue(parentAddress);
			((IntField) fields[FIELD_INDEX]).setValue(index);

			DataStore.writeRecord(this);
		}
		finishInit();
	}

	/**
	 * Recreates an already existing object from the data store file.
	 * 
	 * @param file
	 *            The DataStore file to read from.
	 * @throws IOException
	 *             On an I/O error.
	 */
	McDataEosFru(RandomAccessFile file) throws IOException {
		// Fields come from the file in createFields() order, so changing that order or a field
		// width breaks records already stored.
		super('r');
		createFields();
		DataField.readAll(fields, file);
		finishInit();
	}

	/**
	 * Finishes the initialization of the object. All constructors must chain to
	 * this method.
	 */
	private void finishInit() {
		name = toString();
		// number is the packed type/position index and is used as the key in the parent's FRU
		// table.
		number = new Integer(getFieldInt(FIELD_INDEX));

		// Every FRU reports slot 1.
		slot = 1;
	}

	/** Creates the field objects array. */
	private void createFields() {
		// Nine fields are created; indices 9 and 10 are never allocated.
		fields = new DataField[9];
		fields[FIELD_INDEX] = new IntField("Index");
		fields[FIELD_PARENT] = new LongField("Parent");
		fields[FIELD_STATUS] = new EnumField("Status", STATUS_NAMES,
				STATUS_CODES);
		fields[FIELD_PART_NUMBER] = new InputField("Part Number", 64);
		fields[FIELD_SERIAL_NUMBER] = new InputField("Serial Number", 64);
		fields[FIELD_POWER_ON_HOURS] = new IntField("Power On Hours");
		fields[FIELD_TEST_DATE] = new InputField("Final Test Date", 16);
		fields[FIELD_ERROR_CODE] = new IntField("Error Code");
		fields[FIELD_OEM_PART_NUMBER] = new InputField("OEM Part Number",
				40);
	}

	/**
	 * Packs the two indices for this object into a single int.
	 * 
	 * @param index
	 *            The type and position indices.
	 * @return The packed index value.
	 */
	static int packIndex(int[] index) {
		// Type goes in the high bits and position in the low 10 bits; {3, 5} packs to 3077. A
		// position over 1023 would spill into the type.
		return (index[0] << 10) | index[1];
	}

	/**
	 * @return The name corresponding to the fru type.
	 */
	String getTypeName() {
		int type = getType();
		// Index 0 is null, so type 0 and anything beyond the table print as "Unknown-" plus the
		// number.
		return (type >= 1 && type < FRU_TYPE_NAMES.length) ? FRU_TYPE_NAMES[type]
				: new StringBuilder().append("Unknown-").append(type)
						.toString();
	}

	/**
	 * @return The fru type.
	 * @see #FRU_TYPE_NAMES for a description of the types.
	 */
	int getType() {
		// The packed index is read through getMaxLength() of the index field and unpacked with the
		// same 10-bit split packIndex uses.
		return (((int) fields[FIELD_INDEX].getMaxLength()) >> 10) & SLOT_MASK;
	}

	/**
	 * @return The parsed fru position.
	 */
	int getPosition() {
		return (((int) fields[FIELD_INDEX].getMaxLength()) & SLOT_MASK) - 1;
	}

	/**
	 * Links this object into the FRU table of its parent system.
	 */
	void onAdded() {
		// The parent must already be loaded in the data store, because the stored address is
		// resolved directly.
		parent = (McdEosSys) DataStore.getSpecific(fields[FIELD_PARENT]
				.getMaxLength());
		parent.addSubObject(1, this);
	}

	/**
	 * Returns the xml byte dump for this object.
	 * <p>
	 * The output starts with a fru element carrying the type and position.
	 * 
	 * @see #REPORT_FIELDS
	 */
	byte[] getBytes2() {
		StringBuilder sb = new StringBuilder(1000);
		sb.append("<Fru Code=\"").append(getTypeName()).append("\" Position=\"")
				.append(getPosition()).append("\">\r\n");
		for (int idx = 0; idx < REPORT_FIELDS.length; idx++)
			sb.append(NetUtil.toXml(fields[REPORT_FIELDS[idx]]));
		sb.append("</Fru>\r\n");
		// The bytes use the platform's default charset.
		return sb.toString().getBytes();
	}

	/**
	 * Writes an html fru field dump.
	 * <p>
	 * This method creates a one time, "virgin" fru object for reference in
	 * creating the data.
	 * 
	 * @param type
	 *            0 for full details, 1 for xml.
	 */
	static String report(int type) {
		McDataEosFru frubject = null;
		try {
			// This goes through the file constructor with a null file; any exception leaves
			// frubject null and produces the message below.
			frubject = new McDataEosFru(null);
		} catch (Exception e) {
		}

		if (frubject == null)
			return "<p>No McData EOS Fru (McdEosFru) object!</p>\n";

		switch (type) {
		case 0:
			return DataField.layoutHtmlDataStore(frubject.fields,
					frubject.getKey(), "McData EOS FRU");

		case 1:
			return DataField.layoutXmlReport(frubject.fields, REPORT_FIELDS,
					"Fru", "Report");
		}

		// Any type other than 0 or 1 yields this message instead of a report.
		return new StringBuilder().append("<p>Bad Type: ").append(type).append(
				"</p>\n").toString();
	}

	/**
	 * Assigns a field from an SNMP data set.
	 * 
	 * @param oid
	 *            The oid of the field to assign. Must be appropriate to this
	 *            class.
	 * @param data
	 *            The string representation of the object to assign. Its format
	 *            must match the field being assigned.
	 * @param oidResults
	 *            Space for the generated index oid.
	 * @return True if the assignment was made and it was not the last field;
	 *         false if it was ignored or it was the last field.
	 */
	boolean assignField(int[] oid, String data, int[] oidResults) {
		// Validate the input.
		int idx = OidNode.indexOf(oid, CHILD_ENTRIES, oidResults);
		// An oid outside CHILD_ENTRIES is ignored, and logged only when config flag 64 is set.
		if (idx < 0) {
			if (Config.hasFlag(64))
				LogWriter.addEntry(EXCEPTION_BASE + 431, new StringBuilder(
						"Invalid Object: ").append(SnmpOid.formatOid(oid))
						.toString());
			return false;
		}

		// Store the data.
		modified = true;
		fields[idx].setValue(data);
		// Returns false after the OEM part number, the last mapped oid, telling the caller this
		// entry is complete.
		return idx != CHILD_ENTRIES[CHILD_ENTRIES.length - 1].getIndex();
	}

	/** @return The printable description. */
	public String toString() {
		return new StringBuilder().append("FRU [").append(getType()).append(
				", ").append(getPosition()).append(']').toString();
	}
}
