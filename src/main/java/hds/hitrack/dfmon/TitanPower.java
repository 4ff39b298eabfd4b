package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  Power supply information
 */

final class TitanPower extends AbstractReportItem {

	/**
	 * The slot numbers below are also the positions in fields, so they fix the database file
	 * layout.
	 */
	private static final int CODE_BASE = 90000;

	static final int PARENT_SLOT = 0;
	static final int INDEX_SLOT = 1;
	static final int STATUS_SLOT = 2;
	static final int VALUE_SLOT = 3;

	// virtual columns derived from the composite index
	static final int CLUSTER_COLUMN = -1;
	/**
	 * Negative column numbers never index fields; the overrides below handle them before calling
	 * super.
	 */
	static final int INDEX_COLUMN = -2;

	/**
	 * The index is packed as cluster << 12 | index, each part 12 bits wide. For example, cluster 2
	 * and index 5 give 8197.
	 */
	static final int CLUSTER_SHIFT = 12;
	static final int INDEX_MASK = 0x00fff;

	static final String[] STATUS_NAMES = new String[]
	{
			null, "Ok", "Failed", "Not Fitted", "Unknown"
	};
	static private final int STATUS_VALUES[] = new int[]
	{
			0, 1, 3, 4, 4
	};

	/**
	 * Display order is cluster, index, then status; the same order is used in toXml() and in the
	 * type 1 report.
	 */
	private static final int[] DISPLAY_COLUMNS = new int[]
	{CLUSTER_COLUMN, INDEX_COLUMN, STATUS_SLOT};

	private static final String PSU_LABEL = "Psu";

	static final OidNode PSU_MIB = new OidNode(TitanSys.DEVICE_INDEX_OID, 13);
	static final OidNode PSU_TABLE = new ChildMap(PSU_MIB, 1);
	static final OidNode[] PSU_OBJECTS = new OidNode[]
	{
			new OidEntry(PSU_TABLE, 3, STATUS_SLOT)
	};


	/**
	 *  Construct title information for specific object
	 *
	 *@param  index   instance id
	 *@param  parent  parent in data store
	 */
	TitanPower(int index, TitanSys parent) {
		// Here finishInit() runs after the lock is released.
		super('\u00a8');
		this.parent = parent;

		// create disk copy of new real-time collection
		synchronized (DataStore.lock) {
			address = DataStore.findSpace(flags);
			createFields();

			// set object-specific values
			((LongField) fields[PARENT_SLOT]).setValue(parent.getAddress());
			((IntField) fields[INDEX_SLOT]).setValue(index);
			DataStore.writeRecord(this);	// immediately: finds avail space
		}
		finishInit();
	}


	/**
	 *  Regenerate object contents from disk
	 *
	 *@param  file           active database file
	 *@exception  IOException  Cannot read from file
	 */
	TitanPower(RandomAccessFile file)
			 throws IOException {
		super('\u00a8');
		parent = null;
		createFields();

		DataField.readAll(fields, file);
		finishInit();
	}


	/**
	 *  Initialize contents after reading from disk.
	 */
	private void finishInit() {
		number = new Integer(getFieldInt(INDEX_SLOT));
		// The name is built from toString(), so it tracks the value in INDEX_SLOT.
		name = toString();
		slot = PARENT_SLOT;
	}


	/**
	 *  Populate database fields.
	 */
	private void createFields() {
		// Only three fields exist, so VALUE_SLOT has no storage.
		fields = new DataField[3];

		fields[PARENT_SLOT] = new LongField("Parent DataStore Address");
		fields[INDEX_SLOT] = new IntField("Index");
		fields[STATUS_SLOT] = new EnumField("Status", STATUS_NAMES, STATUS_VALUES);
	}


	/**
	 *  Convert supported key fields into database index.
	 *
	 *@param  objIds  source key fields
	 *@return         object pack index value
	 */
	static int packIndex(int[] objIds) {
		// objIds[1] is not masked, so a value of 4096 or more overlaps the cluster bits.
		return objIds[0] << CLUSTER_SHIFT | objIds[1];
	}


	/**
	 *  Cluster from composite key.
	 *
	 *@return    cluster
	 */
	int getCluster() {
		// With 8197 stored, this gives (8197 >> 12) & 0xfff, which is 2.
		return (int) (fields[INDEX_SLOT].getMaxLength() >> CLUSTER_SHIFT) & INDEX_MASK;
	}


	/**
	 *  Index within cluster from composite key.
	 *
	 *@return    index
	 */
	int getIndex() {
		// With 8197 stored, this gives 8197 & 0xfff, which is 5.
		return (int) fields[INDEX_SLOT].getMaxLength() & INDEX_MASK;
	}


	/**
	 *  Field value as display representation for desired column.
	 *
	 *@param  column  desired data value
	 *@return         original or sub-value, may be null
	 */
	String getFieldText(int column) {
		switch (column) {
			case INDEX_COLUMN:
				return Integer.toString(getIndex());
			case CLUSTER_COLUMN:
				return Integer.toString(getCluster());
			default:
				return super.getFieldText(column);
		}
	}


	/**
	 *  Field value as int for desired column
	 *
	 *@param  column  desired data value
	 *@return         original or sub-value
	 */
	int getFieldInt(int column) {
		switch (column) {
			case INDEX_COLUMN:
				return getIndex();
			case CLUSTER_COLUMN:
				return getCluster();
			default:
				return super.getFieldInt(column);
		}
	}


	/**
	 *  Named/unit copy for display column.
	 *
	 *@param  column  desired data value
	 *@return         copy with optional name/unit modification
	 */
	FieldSnapshot getFieldValue(int column) {
		switch (column) {
			case INDEX_COLUMN:
				return new FieldSnapshot(new IntField("Index", getIndex()));
			case CLUSTER_COLUMN:
				return new FieldSnapshot(new IntField("Cluster", getCluster()));
			default:
				return super.getFieldValue(column);
		}
	}


	/**
	 *  Resolve parent from data store and register with it.
	 */
	void onAdded() {
		parent = (TitanSys) DataStore.getSpecific(fields[PARENT_SLOT].getMaxLength());
		parent.addSubObject(slot, this);
	}


	/**
	 *  XML representation of object.
	 *
	 *@return    formatted as XML
	 */
	String toXml() {
		StringBuffer buff = new StringBuffer(1000);
		DataField tmp = null;
		buff.append("<").append(PSU_LABEL).append(">\r\n");
		for (int i = 0; i < DISPLAY_COLUMNS.length; i++) {
			switch (DISPLAY_COLUMNS[i]) {
				case INDEX_COLUMN:
					tmp = new IntField("Index", getIndex());
					break;
				case CLUSTER_COLUMN:
					tmp = new IntField("Cluster", getCluster());
					break;
				default:
					tmp = fields[DISPLAY_COLUMNS[i]];
					break;
			}
			buff.append(NetUtil.toXml(tmp));
		}
		buff.append("</").append(PSU_LABEL).append(">\r\n");

		return buff.toString();
	}

	byte[] getBytes2() {
		return null;
	}


	/**
	 *  HTML representation of TitanPower object.
	 *
	 *@param  type  layout: 0=field list 1=report
	 *@return       formatted as HTML
	 */
	static String getHtml(int type) {
		final String SUB_LABEL = "Titan Power";
		TitanPower tmp = null;
		try {
			tmp = new TitanPower(null);
		}
		catch (Exception e) {
		}

		if (tmp != null) {
			switch (type) {
				case 0:
					return DataField.layoutHtmlDataStore(tmp.fields,
							tmp.getKey(), SUB_LABEL);

				case 1:
					DataField[] tmpFields = new DataField[DISPLAY_COLUMNS.length];
					for (int i = 0; i < DISPLAY_COLUMNS.length; i++) {
						switch (DISPLAY_COLUMNS[i]) {
							case INDEX_COLUMN:
								tmpFields[i] = new IntField("Index", tmp.getIndex());
								break;
							case CLUSTER_COLUMN:
								tmpFields[i] = new IntField("Cluster", tmp.getCluster());
								break;
							default:
								tmpFields[i] = tmp.fields[DISPLAY_COLUMNS[i]];
								break;
						}
					}
					// The fields are already in display order, so no slot list is passed.
					return DataField.layoutXmlReport(tmpFields, (int[]) null, PSU_LABEL, "Power");

				default:
					return new StringBuffer().append("<p>Bad Type: ").append(type).append("</p>\n").toString();
			}
		}
		else
			return "<p>No TitanPower object!</p>\n";
	}


	/**
	 *  Set internal value of status for specified item.
	 *
	 *@param  objId      SNMP object id of requested parameter
	 *@param  val        Latest value of object
	 *@param  modelNum   extra object id values used for matching
	 *@return            True iff update is important enough to force next
	 *      broadcast
	 */
	boolean store(int[] objId, String val, int[] modelNum) {
		// Unlike the other store methods, objId is not modified; modelNum supplies the extra id
		// values used for matching.
		int inx = OidNode.indexOf(objId, PSU_OBJECTS, modelNum);
		if (inx >= 0) {
			modified = true;	// assume value changed
			fields[inx].setValue(val);
			// A status change forces the next broadcast.
			return (inx == STATUS_SLOT);
		}
		else {
			if (Config.hasFlag(64))
				LogWriter.addEntry(90612,
						new StringBuffer().append("TitanPower.store() ILLEGAL INDEX: ").append(inx).toString());
			return false;
		}
	}


	/**
	 *  Label for collection information.
	 *
	 *@return    The power supply label.
	 */

	public String toString() {
		return new StringBuffer().append("Titan Power [").append(fields[INDEX_SLOT]).append("] ").toString();
	}


}
