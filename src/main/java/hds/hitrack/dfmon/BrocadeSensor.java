package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  Brocade switch sensor.
 */

final class BrocadeSensor extends FibreSubObject {

	/**
	 * The slot constants double as indexes into fields, so their values fix the on-disk record
	 * order.
	 */
	private final static int CODE_BASE = 40000;
	static final int PARENT_SLOT = 0;
	static final int INDEX_SLOT = 1;
	static final int TYPE_SLOT = 2;
	static final int STATUS_SLOT = 3;
	static final int VALUE_SLOT = 4;
	static final int INFO_SLOT = 5;
	/**
	 * SPARE_SLOT equals fields.length, so it has no field of its own.
	 */
	static final int SPARE_SLOT = 6;

	private final static String[] TYPE_NAMES = {
			null, "Temperature", "Fan", "Power Supply"
	};

	/**
	 * STATUS_VALUES is parallel to STATUS_NAMES: both arrays need the same length and order.
	 */
	private static final String[] STATUS_NAMES = {
			null, "Unknown", "Faulty", "Below Min", "Nominal", "Above Max", "Absent"
	};
	private static final int[] STATUS_VALUES = {
			2, 4, 3, 3, 1, 3, 4
	};

	/**
	 * This order sets the element order in toXml() and in the type 1 report; PARENT_SLOT is left
	 * out.
	 */
	private final static int[] DISPLAY_SLOTS = {
			INDEX_SLOT, TYPE_SLOT, STATUS_SLOT, VALUE_SLOT, INFO_SLOT
	};

	private final static String SENSOR_LABEL = "Sensor";


	/**
	 *  For snmp
	 */
	final static OidNode SENSOR_PARENT_KEY = new OidNode(BrocadeSys.OID_SENSOR, 22);

	final static OidNode SENSOR_MIB_TABLE = new ChildMap(SENSOR_PARENT_KEY, 1);

	/**
	 * Each entry maps a column of the sensor table to the fields slot that store() writes.
	 */
	final static OidNode[] SENSOR_MIB_OBJECTS = new OidNode[]
	{
			new OidEntry(SENSOR_MIB_TABLE, 2, TYPE_SLOT),
			new OidEntry(SENSOR_MIB_TABLE, 3, STATUS_SLOT),
			new OidEntry(SENSOR_MIB_TABLE, 4, VALUE_SLOT),
			new OidEntry(SENSOR_MIB_TABLE, 5, INFO_SLOT)
	};


	/**
	 *  Constructor for the BrocadeSensor object
	 *
	 *@param  index   sensor index
	 *@param  parent  parent in data store
	 */
	BrocadeSensor(int index, BrocadeSys parent) {
		super('1');
		this.parent = parent;

		// create sensor object
		synchronized (DataStore.lock) {
			// Space is reserved and the record written under the same lock, so two new objects
			// cannot claim the same address.
			address = DataStore.findSpace(flags);
			createFields();

			// set object-specific fields
			((LongField) fields[PARENT_SLOT]).setValue(parent.getAddress());
			((IntField) fields[INDEX_SLOT]).setValue(index);
			// The record is written before finishInit(), which only sets in-memory display values.
			DataStore.writeRecord(this);	// immediately: finds avail space
		}
		finishInit();
	}


	/**
	 *  Constructor for the BrocadeSensor object
	 *
	 *@param  file           data store
	 *@exception  IOException  Cannot read from file
	 */
	BrocadeSensor(RandomAccessFile file)
			 throws IOException {
		super('1');
		parent = null;

		createFields();
		DataField.readAll(fields, file);
		finishInit();
	}


	/**
	 *  Initialize display fields and suplementary information.
	 */
	private void finishInit() {
		// Runs for both new and reloaded objects, so name and number come only from field
		// contents.
		number = new Integer(getFieldInt(INDEX_SLOT));
		name = fields[INFO_SLOT].toString();
		// An empty Info value falls back to a label such as "Sensor [3]" for index 3.
		if (name == null || name.length() < 1) {
			name = new StringBuffer().append("Sensor [").append(fields[INDEX_SLOT]).append(']').toString();
		}

		slot = PARENT_SLOT;
	}


	/**
	 *  All data fields contained by object
	 */
	private void createFields() {
		// Six entries cover slots 0 to 5; SPARE_SLOT has no field.
		fields = new DataField[6];

		fields[PARENT_SLOT] = new LongField("Parent DataStore Address");
		fields[INDEX_SLOT] = new IntField("Index");

		fields[TYPE_SLOT] = new EnumField("Type", TYPE_NAMES);
		fields[STATUS_SLOT] = new EnumField("Status", STATUS_NAMES, STATUS_VALUES);
		fields[VALUE_SLOT] = new IntField("Value");
		fields[INFO_SLOT] = new InputField("Info", 255);
		// A freshly built field set does not count as a change to persist.
		modified = false;
	}

	/**
	 *  Resolve parent from data store and register with it.
	 */
	void onAdded() {
		// The parent is found by the address kept in PARENT_SLOT, so that field must be set or
		// read before this runs.
		parent = (BrocadeSys) DataStore.getSpecific(fields[PARENT_SLOT].getMaxLength());
		parent.addSubObject(slot, this);
	}


	/**
	 *  XML representation of Sensor object.
	 *
	 *@return    formatted as XML
	 */
	String toXml() {
		StringBuffer buff = new StringBuffer(1000);
		buff.append("<Sensor>\r\n");
		for (int i = 0; i < DISPLAY_SLOTS.length; i++) {
			buff.append(NetUtil.toXml(fields[DISPLAY_SLOTS[i]]));
		}
		buff.append("</Sensor>\r\n");
		return buff.toString();
	}

	byte[] getBytes2() {
		return null;
	}


	/**
	 *  HTML representation of Sensor object.
	 *
	 *@param  type  layout: 0=field list 1=report
	 *@return       formatted as HTML
	 */
	static String getHtml(int type) {
		BrocadeSensor tmp = null;
		try {
			tmp = new BrocadeSensor(null);
		}
		catch (Exception e) {
		}

		if (tmp != null) {
			switch (type) {
				case 0:
					return DataField.layoutHtmlDataStore(tmp.fields, tmp.getKey(), "Brocade Port");

				case 1:
					return DataField.layoutXmlReport(tmp.fields, DISPLAY_SLOTS,
							SENSOR_LABEL, "SensorList");

				default:
					return new StringBuffer().append("<p>Bad Type: ").append(type).append("</p>\n").toString();
			}
		}
		else
			return "<p>No BrocadeSensor object!</p>\n";
	}

	/**
	 *  Set internal value of status or power for specified brocade.
	 *
	 *@param  objId      SNMP fibre channel sensor object id
	 *@param  val        Latest value of fibre channel sensor object
	 *@return            True iff update is important enough to force next broadcast
	 */
	boolean store(int[] objId, String val) {
		// don't care about last (row specifier) integer
		objId[objId.length - 1] = 0;

		// The last element of objId is zeroed first, so all rows match one entry; this changes the
		// caller's array.
		int inx = OidNode.indexOf(objId, SENSOR_MIB_OBJECTS);
		if (inx >= 0) {
			// Any recognised object marks the record dirty, even when the value is unchanged.
			modified = true;	// assume value changed
			fields[inx].setValue(val);
			// Only a new Info value forces a broadcast; Type, Status and Value updates wait for
			// the next regular one.
			return inx == INFO_SLOT;	// info changes are hot, value is not
		}
		else {
			if (Config.hasFlag(64))
				LogWriter.addEntry(40612,
						new StringBuffer().append(
						"BrocadeSensor.store() ILLEGAL INDEX: ").append(inx).toString());
			return false;
		}
	}


	/**
	 *  Label for collection information.
	 *
	 *@return    The sensor label.
	 */

	public String toString() {
		return new StringBuffer().append("Brocade ").append(SENSOR_LABEL).append(' ').append(
				fields[INDEX_SLOT]).toString();
	}

}
