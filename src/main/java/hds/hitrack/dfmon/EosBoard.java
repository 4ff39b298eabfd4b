package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * McData E/OSn board table entry (table 2 of McdEosSys, store type 0x71). Boards have a two-level
 * index, FRU code and position, packed as in McDataEosFru.
 */
final class EosBoard extends FibreSubObject {

	private static final int EXCEPTION_BASE = 29000;

	static final int FIELD_INDEX = 0;
	static final int FIELD_PARENT = 1;
	static final int FIELD_FRU_CODE = 2;
	static final int FIELD_POSITION = 3;
	static final int FIELD_DESCRIPTION = 4;
	static final int FIELD_OPER_STATUS = 5;
	static final int FIELD_HW_VERSION = 6;
	static final int FIELD_SW_VERSION = 7;
	static final int FIELD_PROM_VERSION = 8;
	static final int FIELD_CONFIG_CHANGED = 9;
	static final int FIELD_ROLE = 10;
	static final int FIELD_INFORMATION = 11;
	static final int FIELD_POSITION_TEXT = 12;

	/** Field indices for reports. */
	private static final int[] REPORT_FIELDS = new int[] { FIELD_DESCRIPTION,
			FIELD_OPER_STATUS, FIELD_HW_VERSION, FIELD_SW_VERSION,
			FIELD_PROM_VERSION, FIELD_CONFIG_CHANGED, FIELD_ROLE,
			FIELD_INFORMATION };

	/** Board table: the free child 5 of the McData map, entry 1; columns 1, 2 are the index. */
	static final OidNode ROOT_ENTRY = new OidNode(McdEosSys.mcdMap, 5);

	/**
	 * Columns 3 to 10 of entry 1 carry the values, and each OidEntry names the field it fills.
	 */
	static final OidNode PARENT_ENTRY = new ChildMap(new OidNode(ROOT_ENTRY, 1), 1);

	/**
	 * setFieldValue treats the last entry as the end of a row, so FIELD_INFORMATION must stay
	 * last.
	 */
	static final OidNode[] boardFieldTypes = new OidNode[] {
			new OidEntry(PARENT_ENTRY, 3, FIELD_DESCRIPTION),
			new OidEntry(PARENT_ENTRY, 4, FIELD_OPER_STATUS),
			new OidEntry(PARENT_ENTRY, 5, FIELD_HW_VERSION),
			new OidEntry(PARENT_ENTRY, 6, FIELD_SW_VERSION),
			new OidEntry(PARENT_ENTRY, 7, FIELD_PROM_VERSION),
			new OidEntry(PARENT_ENTRY, 8, FIELD_CONFIG_CHANGED),
			new OidEntry(PARENT_ENTRY, 9, FIELD_ROLE),
			new OidEntry(PARENT_ENTRY, 10, FIELD_INFORMATION), };

	/** Creates the board with its packed index and writes it to the data store. */
	EosBoard(int index, long parentAddress) {
		super('\u0071');
		synchronized (DataStore.lock) {
			// Space is found and the record written under one lock, so no other record can take
			// the same address in between.
			address = DataStore.findSpace(flags);
			createFields();
			((LongField) fields[FIELD_PARENT]).setValue(parentAddress);
			((IntField) fields[FIELD_INDEX]).setValue(index);
			((IntField) fields[FIELD_FRU_CODE]).setValue(index >> 10);
			((IntField) fields[FIELD_POSITION]).setValue(index & McDataEosFru.SLOT_MASK);
			// The FRU code is the index above bit 10 and the position is its SLOT_MASK bits. The
			// text is one less than the position, so position 1 shows as "0".
			fields[FIELD_POSITION_TEXT].setValue(String.valueOf((index & McDataEosFru.SLOT_MASK) - 1));
			DataStore.writeRecord(this);
		}
		finishInit();
	}

	EosBoard(RandomAccessFile file) throws IOException {
		super('\u0071');
		createFields();
		DataField.readAll(fields, file);
		finishInit();
	}

	private void finishInit() {
		name = toString();
		// The packed index is the number. Slot 2 is the board table this object joins in onAdded.
		number = new Integer(getFieldInt(FIELD_INDEX));
		slot = 2;
	}

	private void createFields() {
		// Thirteen fields, one per FIELD_ constant. readAll is given this array, so reordering or
		// resizing it changes the stored record layout.
		fields = new DataField[13];
		fields[FIELD_INDEX] = new IntField("Index");
		fields[FIELD_PARENT] = new LongField("Parent");
		fields[FIELD_FRU_CODE] = new IntField("FRU Code");
		fields[FIELD_POSITION] = new IntField("Position");
		fields[FIELD_DESCRIPTION] = new InputField("Description", 64);
		fields[FIELD_OPER_STATUS] = new InputField("Oper. Status", 16);
		fields[FIELD_HW_VERSION] = new InputField("Hw Version", 16);
		fields[FIELD_SW_VERSION] = new InputField("Sw Version", 16);
		fields[FIELD_PROM_VERSION] = new InputField("PROM Version", 16);
		fields[FIELD_CONFIG_CHANGED] = new InputField("Config Changed", 24);
		fields[FIELD_ROLE] = new InputField("Role", 16);
		fields[FIELD_INFORMATION] = new InputField("Information", 64);
		fields[FIELD_POSITION_TEXT] = new InputField("FRU Position", 8);
	}

	/** Packs the FRU code and position of the index into a single int, as McDataEosFru does. */
	static int packIndex(int[] index) {
		return McDataEosFru.packIndex(index);
	}

	/** Links this object into the board table of its parent system. */
	void onAdded() {
		parent = (McdEosSys) DataStore.getSpecific(fields[FIELD_PARENT].getMaxLength());
		parent.addSubObject(slot, this);
	}

	byte[] getBytes2() {
		StringBuilder sb = new StringBuilder(1000);
		sb.append("<Board Code=\"").append(getFieldInt(FIELD_FRU_CODE))
				.append("\" Position=\"").append(getFieldText(FIELD_POSITION_TEXT))
				.append("\">\r\n");
		for (int idx = 0; idx < REPORT_FIELDS.length; idx++)
			sb.append(NetUtil.toXml(fields[REPORT_FIELDS[idx]]));
		sb.append("</Board>\r\n");
		return sb.toString().getBytes();
	}

	/** Layout of the record: 0 data store, 1 xml report. */
	static String getReport(int type) {
		EosBoard board = null;
		try {
			// Builds an object with only default fields for the layout pages. If that throws, the
			// "No McData EOS Board object" text is returned.
			board = new EosBoard(null);
		} catch (Exception e) {
		}
		if (board == null)
			return "<p>No McData EOS Board object!</p>\n";
		switch (type) {
		case 0:
			return DataField.layoutHtmlDataStore(board.fields, board.getKey(), "McData EOS Board");
		case 1:
			return DataField.layoutXmlReport(board.fields, REPORT_FIELDS, "Board", "Report");
		}
		return new StringBuilder().append("<p>Bad Type: ").append(type).append("</p>\n").toString();
	}

	/**
	 * Assigns a column of the board table.
	 * @return true if the value was stored and was not the last column.
	 */
	boolean setFieldValue(int[] oid, String data, int[] oidResults) {
		int idx = OidNode.indexOf(oid, boardFieldTypes, oidResults);
		if (idx < 0) {
			if (Config.hasFlag(64))
				LogWriter.addEntry(EXCEPTION_BASE + 432, new StringBuilder(
						"Invalid Object: ").append(SnmpOid.formatOid(oid)).toString());
			return false;
		}
		modified = true;
		fields[idx].setValue(data);
		// Returns false after the last column so the caller can end the row. A false also means an
		// unknown OID, which is logged only when flag 64 is set.
		return idx != boardFieldTypes[boardFieldTypes.length - 1].getIndex();
	}

	public String toString() {
		return new StringBuilder().append("Board [").append(getFieldInt(FIELD_FRU_CODE))
				.append(", ").append(getFieldText(FIELD_POSITION_TEXT)).append(']').toString();
	}
}
