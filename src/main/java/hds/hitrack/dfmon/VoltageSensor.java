package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class VoltageSensor extends FibreSubObject {

    private static final int LOG_BASE = 52000;

    static final int COL_INDEX = 0;
    static final int COL_PARENT = 1;
    static final int COL_DESCRIPTION = 2;
    static final int COL_STATUS = 3;
    static final int COL_VALUE = 4;
    static final int COL_HIGH_THRESHOLD = 5;
    static final int COL_LOW_THRESHOLD = 6;
    static final int COL_UNUSED = 7;

    /**
     * Parallel to statusSeverities; a status value indexes both arrays, so lengths and order must
     * match.
     */
    private static final String[] statusNames = {
	"Disabled", "Normal", "Warning", "Critical", "Shutdown", "Not Present"
    };
    private static final int[] statusSeverities = {
	2, 1, 2, 3, 4,
	4
    };

    private static final int[] displayColumns = {
	COL_INDEX, COL_DESCRIPTION, COL_STATUS, COL_VALUE, COL_HIGH_THRESHOLD
	, COL_LOW_THRESHOLD
    };

    private static final String VOLTAGE_TAG = "Voltage";

    static final OidNode voltageRoot = new OidNode(McdNishanSys.VOLT_NODE, 1);
    static final OidNode voltageGroup = new ChildMap(voltageRoot, 1);

    /**
     * The last entry must stay the final OID of a component, because applyValue uses its column to
     * detect the end.
     */
    static final OidNode[] voltageObjects = {
	new OidEntry(voltageGroup, 2, COL_DESCRIPTION),
	new OidEntry(voltageGroup, 3, COL_STATUS),
	new OidEntry(voltageGroup, 4, COL_VALUE),
	new OidEntry(voltageGroup, 5, COL_HIGH_THRESHOLD),
	new OidEntry(voltageGroup, 6, COL_LOW_THRESHOLD)
    };

    /**
     * Internal constructor.  This creates a new record which needs to be added
     * to the parent.  Writes the object into the data store.
     * @param index the index of this object.
     * @param addrParent Address of the parent record that this will be added
     * to.
     */
    VoltageSensor(int index, long addrParent) {
	super('\u0091');

	// Fields are set under the store lock before writeRecord so the stored record carries the
	// parent address and index.
	synchronized(DataStore.lock) {
	    //  Find a place to put the voltage object in the data store.
	    address = DataStore.findSpace(flags);

	    //  Initialize the fields, then write the object into the data store.
	    initColumns();
	    ((LongField)fields[COL_PARENT]).setValue(addrParent);
	    ((IntField)fields[COL_INDEX]).setValue(index);

	    DataStore.writeRecord(this);
	}
	// Runs after the write, outside the lock, because it only sets in-memory name and number from
	// the index field.
	initAfterLoad();
    }

    VoltageSensor(RandomAccessFile in) throws IOException {
	super('\u0091');
	initColumns();
	DataField.readAll(fields, in);
	initAfterLoad();
    }

    private void initAfterLoad() {
	name = toString();
	number = ((IntField)fields[COL_INDEX]).getValueObject();
	slot = 0;
    }

    private void initColumns() {

	// Seven slots cover COL_INDEX through COL_LOW_THRESHOLD; COL_UNUSED has no field.
	fields = new DataField[7];

	IntField field = new IntField("Index");

	//  Make the offset negative.
	field.setOffset(-1);

	fields[COL_INDEX] = field;
	fields[COL_PARENT] = new LongField("Parent");
	fields[COL_DESCRIPTION] = new InputField("Description", 24);
	fields[COL_STATUS] = new EnumField(
		    "Status", statusNames, statusSeverities);
	fields[COL_VALUE] = new IntField("Value");
	fields[COL_HIGH_THRESHOLD] = new IntField("High Threshold");
	fields[COL_LOW_THRESHOLD] = new IntField("Low Threshold");
    }

    //----------------                    Overridden Methods
    //-----------------------------------------------------------------------------
    /**
     * Looks up the parent record and adds this object to it.
     */
    void onAdded() {
	// The parent address must refer to a McdNishanSys record, or the cast fails.
	parent = (McdNishanSys)DataStore.getSpecific(fields[COL_PARENT].getMaxLength());
	parent.addSubObject(0, this);
    }

    String buildXml() {

	StringBuffer buffer = new StringBuffer(1000);

	buffer.append("<" + VOLTAGE_TAG + ">\r\n");
	for(int i = 0; i < displayColumns.length; ++i) {
	    buffer.append(NetUtil.toXml(fields[displayColumns[i]]));
	}
	buffer.append("</" + VOLTAGE_TAG + ">\r\n");

	return buffer.toString();
    }

    byte[] getBytes2() { return null; }

    //---------------------                    HTML Report
    //-----------------------------------------------------------------------------
    static String getReport(int type) {

	VoltageSensor voltageage = null;

	try { voltageage = new VoltageSensor(null); }
	catch(Exception exc) { }
	if (voltageage == null) {
	    return "<p>No McData/Nishan Volatge (McdNishanVolatge) object!</p>\n";
	}

	switch(type) {
	  default:	return "<p>Bad Type: " + type + "</p>\n";
	  case 0:
	    return DataField.layoutHtmlDataStore(
		    voltageage.fields,
		    voltageage.getKey(),
		    "McData/Nishan Voltage"
		    );
	  case 1: return DataField.layoutXmlReport(
			voltageage.fields, displayColumns, VOLTAGE_TAG, "Report");
	}
    }

    //-----------------------                    Callbacks
    //-----------------------------------------------------------------------------
    /**
     * Search the known OIDs for the one referenced by the varbind and then
     * update the field it corresponds to in this component.
     * @return true if any more varbinds are expected to belong to this component
     * or false if the last OID in this component has just been received.
     */
    boolean applyValue(int[] oid, String data, int[] indices) {

	int col = OidNode.indexOf(oid, voltageObjects, indices);

	// An unmatched OID ends this component's varbinds rather than letting the value go to a wrong
	// column.
	if(col < 0) {
	    if(Config.hasFlag(64)) {
		LogWriter.addEntry(
		    52431,
		    "Invalid Object: " + SnmpOid.formatOid(oid)
		);
	    }
	    return false;	// while bogus OIDs should never happen, they can.
	}

	modified = true;
	fields[col].setValue(data);

	// Returns false once the last listed column arrives, e.g. COL_LOW_THRESHOLD, signalling the
	// component is complete.
	return (col != voltageObjects[voltageObjects.length - 1].getIndex());
    }

    public String toString() {
	return ("Volatge [" + fields[COL_INDEX] + "]");
    }

}  // end class VoltageSensor
