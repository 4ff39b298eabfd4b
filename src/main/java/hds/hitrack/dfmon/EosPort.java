package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * McData E/OSn port table entry (table 3 of McdEosSys, store type 0x75). Ports have a one-level
 * index, the port number.
 */
final class EosPort extends FibreSubObject {

	private static final int EXCEPTION_BASE = 29000;

	static final int FIELD_INDEX = 0;
	static final int FIELD_PARENT = 1;
	static final int FIELD_TYPE = 2;
	static final int FIELD_STATUS = 3;
	static final int FIELD_CONNECTOR = 4;
	static final int FIELD_DISTANCE = 5;
	static final int FIELD_XCEIVER = 6;
	static final int FIELD_MEDIA = 7;
	static final int FIELD_SPEED = 8;
	static final int FIELD_REASON = 9;

	/** Field indices for reports. */
	private static final int[] REPORT_FIELDS = new int[] { FIELD_TYPE, FIELD_STATUS,
			FIELD_CONNECTOR, FIELD_DISTANCE, FIELD_XCEIVER, FIELD_MEDIA,
			FIELD_SPEED, FIELD_REASON };

	/** Port table: the port node of the McData map, entry 1; column 1 is the index. */
	static final OidNode ROOT_ENTRY = new OidNode(McdEosSys.portNode, 1);

	static final OidNode PARENT_ENTRY = new ChildMap(ROOT_ENTRY, 1);

	/**
	 * Columns 2 to 9 carry the values. setFieldValue treats the last entry as the end of a row, so
	 * FIELD_REASON must stay last.
	 */
	static final OidNode[] portFieldTypes = new OidNode[] {
			new OidEntry(PARENT_ENTRY, 2, FIELD_TYPE),
			new OidEntry(PARENT_ENTRY, 3, FIELD_STATUS),
			new OidEntry(PARENT_ENTRY, 4, FIELD_CONNECTOR),
			new OidEntry(PARENT_ENTRY, 5, FIELD_DISTANCE),
			new OidEntry(PARENT_ENTRY, 6, FIELD_XCEIVER),
			new OidEntry(PARENT_ENTRY, 7, FIELD_MEDIA),
			new OidEntry(PARENT_ENTRY, 8, FIELD_SPEED),
			new OidEntry(PARENT_ENTRY, 9, FIELD_REASON), };

	/** Creates the port and writes it to the data store. */
	EosPort(int index, long parentAddress) {
		super('\u0075');
		synchronized (DataStore.lock) {
			// Space is found and the record written under one lock, so no other record can take
			// the same address in between.
			address = DataStore.findSpace(flags);
			createFields();
			((LongField) fields[FIELD_PARENT]).setValue(parentAddress);
			((IntField) fields[FIELD_INDEX]).setValue(index);
			DataStore.writeRecord(this);
		}
		finishInit();
	}

	EosPort(RandomAccessFile file) throws IOException {
		super('\u0075');
		createFields();
		DataField.readAll(fields, file);
		finishInit();
	}

	private void finishInit() {
		name = toString();
		number = new Integer(getFieldInt(FIELD_INDEX));
		// Slot 3 is the port table this object joins in onAdded.
		slot = 3;
	}

	private void createFields() {
		// Ten fields, one per FIELD_ constant. readAll is given this array, so reordering or
		// resizing it changes the stored record layout.
		fields = new DataField[10];
		fields[FIELD_INDEX] = new IntField("Index");
		fields[FIELD_PARENT] = new LongField("Parent");
		fields[FIELD_TYPE] = new InputField("Type", 16);
		fields[FIELD_STATUS] = new InputField("Status", 16);
		fields[FIELD_CONNECTOR] = new InputField("Connector", 16);
		fields[FIELD_DISTANCE] = new InputField("Distance", 16);
		fields[FIELD_XCEIVER] = new InputField("Xceiver Bits", 16);
		fields[FIELD_MEDIA] = new InputField("Media", 16);
		fields[FIELD_SPEED] = new InputField("Speed Cap.", 16);
		fields[FIELD_REASON] = new InputField("Reason Code", 16);
	}

	/** The port number is the whole index. */
	static int packIndex(int[] index) {
		// Only index[0] is read, so an empty index array throws.
		return index[0];
	}

	/** Links this object into the port table of its parent system. */
	void onAdded() {
		parent = (McdEosSys) DataStore.getSpecific(fields[FIELD_PARENT].getMaxLength());
		parent.addSubObject(slot, this);
	}

	byte[] getBytes2() {
		StringBuilder sb = new StringBuilder(1000);
		// Ports are shown zero-based: stored index 1 appears as Index="0".
		sb.append("<Port Index=\"").append(getFieldInt(FIELD_INDEX) - 1).append("\">\r\n");
		for (int idx = 0; idx < REPORT_FIELDS.length; idx++)
			sb.append(NetUtil.toXml(fields[REPORT_FIELDS[idx]]));
		sb.append("</Port>\r\n");
		return sb.toString().getBytes();
	}

	/** Layout of the record: 0 data store, 1 xml report. */
	static String getReport(int type) {
		EosPort port = null;
		try {
			// Builds an object with only default fields for the layout pages. If that throws, the
			// "No McData EOS Port object" text is returned.
			port = new EosPort(null);
		} catch (Exception e) {
		}
		if (port == null)
			return "<p>No McData EOS Port object!</p>\n";
		switch (type) {
		case 0:
			return DataField.layoutHtmlDataStore(port.fields, port.getKey(), "McData EOS Port");
		case 1:
			return DataField.layoutXmlReport(port.fields, REPORT_FIELDS, "Port", "Report");
		}
		return new StringBuilder().append("<p>Bad Type: ").append(type).append("</p>\n").toString();
	}

	/**
	 * Assigns a column of the port table.
	 * @return true if the value was stored and was not the last column.
	 */
	boolean setFieldValue(int[] oid, String data, int[] oidResults) {
		int idx = OidNode.indexOf(oid, portFieldTypes, oidResults);
		if (idx < 0) {
			if (Config.hasFlag(64))
				LogWriter.addEntry(EXCEPTION_BASE + 433, new StringBuilder(
						"Invalid Object: ").append(SnmpOid.formatOid(oid)).toString());
			return false;
		}
		modified = true;
		fields[idx].setValue(data);
		// False means either an unknown OID or that Reason Code, the last column, was just stored.
		return idx != portFieldTypes[portFieldTypes.length - 1].getIndex();
	}

	public String toString() {
		return new StringBuilder().append("Port [").append(getFieldInt(FIELD_INDEX) - 1)
				.append(']').toString();
	}
}
