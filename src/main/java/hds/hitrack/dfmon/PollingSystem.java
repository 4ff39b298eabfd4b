/*
 * Keeps one SNMP-polled system record whose twelve data columns are built by beginPoll and either
 * written into the data store by the no-argument constructor or read back from a file by the
 * stream constructor. A poll cycle moves through PollState: handleResponse picks the SNMP request
 * for the current state, processData keeps the returned text in target and the parsed OID in
 * oidPrefix for the next COMPONENT request, and onClose resets the state to SYSTEM. accepts writes
 * every non-null column into a SystemArea report block, and getReport lays out the same columns as
 * HTML or XML for a scratch instance.
 */
package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class PollingSystem extends SnmpDeviceBase {

    private static final int LOG_BASE = 90000;

    static final int COL_MIB_VERSION = 0;
    static final int COL_SNMP_VERSION = 1;
    static final int COL_PRODUCT_NAME = 2;
    static final int COL_DISPLAY_NAME = 3;
    static final int COL_DESCRIPTION = 4;
    static final int COL_VENDOR = 5;
    static final int COL_VERSION = 6;
    static final int COL_DISPLAY_VERSION = 7;
    static final int COL_LIBRARY_CLASS = 8;
    static final int COL_SERIAL = 9;
    static final int COL_STATUS = 10;
    static final int COL_LAST_STATUS = 11;
    static final int COL_COUNT = 12;

    static final int STATE_SYSTEM = 0;			// state for scanning system variables
    static final int STATE_COMPONENT_DISCOVERY = 1;	// state for discovering components
    static final int STATE_COMPONENT = 2;		// state for polling components
    /**
     * Only positions 1, 2 and 10 carry names; all other positions are null.
     */
    static final String[] libraryClassNames = {
	null, "Basic", "Intelligent", null,
	null, null, null, null,
	null, null, "Virtual"
    };
    static final String[] statusNames = {
	null, "Other", "Unknown", "Ok", "Non-critical", "Critical", "Non-recoverable"
    };
    /**
     * Parallel to statusNames, so both arrays must keep seven entries; for example "Ok" at
     * position 3 maps to severity 1 and "Critical" at position 5 to 3.
     */
    static final int[] statusSeverities = {
	0, 4, 2, 1,
	2, 3, 3
    };

    static final String SYSTEM_AREA_TAG = "SystemArea";
    static final String COMPONENT_LIST_TAG = "ComponentList";
    static final String DRIVE_LIST_TAG = "DriveList";

    static final OidNode rootSystem = new ChildMap(AdicSys.CHASSIS_OID, 10);
    static final OidNode componentRoot = new ChildMap(AdicSys.CHASSIS_OID, 20);
    static final OidNode systemsGroup = new OidNode(AdicSys.CHASSIS_OID, 30);
    static final OidNode driveGroup = new OidNode(AdicSys.CHASSIS_OID, 100);
    static final OidNode componentGroup = new OidNode(AdicSys.CHASSIS_OID, 200);
    static final OidNode componentListNode = new ChildMap(componentGroup, 200);

    /**
     * Every entry sets FLAG_SCALAR_ONE, so OidEntry.toOid appends ".0" to each OID; the first ten
     * sit under rootSystem and the last two under componentRoot.
     */
    private static final OidNode[] sensorObjects = {
	new OidEntry(rootSystem, 1, COL_MIB_VERSION, OidEntry.FLAG_SCALAR_ONE),
	new OidEntry(rootSystem, 2, COL_SNMP_VERSION, OidEntry.FLAG_SCALAR_ONE),
	new OidEntry(rootSystem, 3, COL_PRODUCT_NAME, OidEntry.FLAG_SCALAR_ONE),
	new OidEntry(rootSystem, 4, COL_DISPLAY_NAME, OidEntry.FLAG_SCALAR_ONE),
	new OidEntry(rootSystem, 5, COL_DESCRIPTION, OidEntry.FLAG_SCALAR_ONE),
	new OidEntry(rootSystem, 6, COL_VENDOR, OidEntry.FLAG_SCALAR_ONE),
	new OidEntry(rootSystem, 7, COL_VERSION, OidEntry.FLAG_SCALAR_ONE),
	new OidEntry(rootSystem, 8, COL_DISPLAY_VERSION, OidEntry.FLAG_SCALAR_ONE),
	new OidEntry(rootSystem, 9, COL_LIBRARY_CLASS, OidEntry.FLAG_SCALAR_ONE),
	new OidEntry(rootSystem, 10, COL_SERIAL, OidEntry.FLAG_SCALAR_ONE),
	new OidEntry(componentRoot, 1, COL_STATUS, OidEntry.FLAG_SCALAR_ONE),
	new OidEntry(componentRoot, 2, COL_LAST_STATUS, OidEntry.FLAG_SCALAR_ONE)
    };

    private PollState pollState;

    /**
     * Internal constructor.  Writes the object into the data store.
     */
    PollingSystem() {

	super('\u0084');

	// findSpace and writeRecord run under the same lock, so no other writer can claim the same
	// address between the two calls.
	synchronized(DataStore.lock) {
	    //  Find a place to put the system object in the data store.
	    address = DataStore.findSpace(flags);
	    // Must run before writeRecord, because the record is written from the fields array that
	    // this call creates.
	    beginPoll();

	    //  Write the system object into the data store.
	    DataStore.writeRecord(this);
	}
    }

    PollingSystem(RandomAccessFile in) throws IOException {
	super('\u0084');
	// The fields must exist before readAll fills them, and their column order must match the order
	// in which they were stored.
	beginPoll();
	DataField.readAll(fields, in);
    }

    /**
     * Utility method to initialize fields appropriate to a Polling System.
     * This also initializes the subObject array in its superClass.
     */
    protected void beginPoll() {

	fields = new DataField[COL_COUNT];
	fields[COL_MIB_VERSION] = new InputField("MIB Version", 30);
	fields[COL_SNMP_VERSION] = new InputField("SNMP Version", 30);
	fields[COL_PRODUCT_NAME] = new InputField("Product Name", 40);
	fields[COL_DISPLAY_NAME] = new InputField("Display Name", 40);
	fields[COL_DESCRIPTION] = new InputField("Description", 40);
	fields[COL_VENDOR] = new InputField("Vendor", 20);
	fields[COL_VERSION] = new InputField("Version", 30);
	fields[COL_DISPLAY_VERSION] = new InputField("Display Version", 30);
	fields[COL_LIBRARY_CLASS] = new EnumField("Library Class", libraryClassNames);
	fields[COL_SERIAL] = new InputField("Serial", 30);
	fields[COL_STATUS] = new EnumField("Status", statusNames, statusSeverities);
	fields[COL_LAST_STATUS] = new EnumField("Last Status", statusNames);

	// The array has STATE_COMPONENT (2) slots, so only STATE_SYSTEM and STATE_COMPONENT_DISCOVERY
	// get maps; onInit loops over the same range.
	subObjects = new HashMap[STATE_COMPONENT];
	subObjects[STATE_SYSTEM] = new HashMap(8, 0.75f);
	subObjects[STATE_COMPONENT_DISCOVERY] = new HashMap(2, 0.75f);
    }

    //----------------------                    Overridden Methods
    //-----------------------------------------------------------------------------
    ReportBuilder buildReport(FibreDevice dsrec) {

	// Copies this system's serial into column 2 of the device record before the base class builds
	// the report.
	dsrec.setField(2, fields[COL_SERIAL].toString());
	return super.buildReport(dsrec);
    }

    String describeField(int column) {
	// Negative columns are answered here; for example -2 gives the polled display name, and any
	// column this switch does not list is passed to the superclass.
	switch(column) {
	  case -1: return "Adic";
	  case -2: return fields[COL_DISPLAY_NAME].toString();
	  case -3: return "Unknown";
	  case -4: return "adic";
	  default: return super.describeField(column);
	}
    }

    byte getCategory() { return 65; }

    //-----------------------------------------------------------------------------

    boolean handleResponse(Snmpmgr sm) throws PelmeLorException {
	// Stays null in SYSTEM state, which is the one branch below that never reads it.
	OidNode[] objects = null;

	if(Config.hasFlag(64)) {
	    LogWriter.addEntry(
		90401,
		"performPoll state: " + pollState
	    );
	}
	switch(pollState) {
	  case COMPONENT_DISCOVERY:
	  case COMPONENT:
	    objects = AdicComponent.COMPONENT_CHILDREN;
	    break;

	  default: break;
	}

	switch(pollState) {
	  case COMPONENT_DISCOVERY:
	    //  Send a getNext request for the first object in a group so that we
	    //   can discover the object number of each component.
	    sm.setObjCount(1);
	    // Request slot 1 is the first component child OID plus the current index; getNext returns
	    // the following OID, which carries the next component's number.
	    sm.setObjId(1, objects[0].toOid() + formatOidIndex());
	    if(Config.hasFlag(1088)) {
		LogWriter.addEntry(
		    90402,
		    "Discovery: " + sm.getObjId(1)
		);
	    }

	    sm.sendGetNextRequest();
	    break;

	  case COMPONENT:
	    sendSnmpGet(oidPrefix, objects, sm, formatOidIndex());
	    break;

	  // Sends nothing in this state but still returns true.
	  case SYSTEM:
	    break;

	  default: return false;
	}

	return true;
    }

    boolean accepts(FibreDevice dsrec, char mode) {

	Object comp = null;
	int index = 0;
	// closeReport below is given okay, which turns true only after every append has succeeded; any
	// exception leaves it false and is logged.
	ReportFile rf = new ReportFile(dsrec, mode);
	boolean okay = false;

	try {
	    rf.appendText(dsrec.buildReportXml(mode));
	    // The transfer offset is taken from the device record's previous state.
	    rf.setTransferOffset(dsrec.getPreviousState());

	    rf.appendText("<" + SYSTEM_AREA_TAG + ">\r\n");
	    // Columns are written in array order, so reordering the COL_ constants changes the
	    // report's XML order.
	    for(int i = 0; i < fields.length; ++i) {
		//  Append any field that exists.
		if(fields[i] != null) {
		    rf.appendText(NetUtil.toXml(fields[i]));
		}
	    }
	    rf.appendText("</" + SYSTEM_AREA_TAG + ">\r\n");

	    okay = true;
	}
	catch(Exception exc) {
	    LogWriter.addEntry(
		90603,
		"FAILED TO CREATE REPORT [" + rf + "]: " + exc
	    );
	}

	rf.closeReport(okay);
	return okay;
    }
    //--------------------------                    HTML Report
    //-----------------------------------------------------------------------------
    static String getReport(int type) {

	PollingSystem system = null;

	// Any exception leaves system null, and the call then returns the "No AdicI2kSys object"
	// message.
	try { system = new PollingSystem(null); }
	catch(Exception exc) { }
	if (system == null)  {
	    return "<p>No AdicI2kSys object!</p>\n";
	}

	// Type 0 gives the HTML data-store layout, and type 1 gives the XML report layout with a null
	// column list; any other value returns the "Bad Type" paragraph.
	switch(type) {
	  default:	return "<p>Bad Type: " + type + "</p>\n";
	  case 0:
	    return DataField.layoutHtmlDataStore(
		    system.fields,
		    system.getKey(),
		    "Adic i2000 Sys"
		    );
	  case 1: return DataField.layoutXmlReport(
			system.fields, null, SYSTEM_AREA_TAG, "Report");
	}
    }

    //--------------------------                    Callbacks
    //-----------------------------------------------------------------------------
    void onInit() {

	LogWriter.addEntry(
	    90201,
	    "  " + describe() + " ADIC i2000 Sys"
	);
	// Visits each sub-object map in sorted key order and logs one line per sub-object.
	for(int s = 0; s < STATE_COMPONENT; ++s) {
	  Integer[] keys = sortedKeys(s, true);

	  for(Integer key : keys) {
	    FibreSubObject sub = getSubObject(s, key);
	    LogWriter.addEntry(
		90202,
		"   " + sub.describe() + " " + sub
	    );
	  }
	}
    }

    void onClose() {
	// Resetting here makes the next poll cycle start again at SYSTEM without an OID prefix from
	// the previous cycle.
	pollState = PollState.SYSTEM;
	oidPrefix = null;
    }

    ScanOutcome processData(String oid, byte[] data) {
	int col = -1;
	String text = new String(data);

	// Always returns CARRY_ON; the stored oidPrefix becomes the prefix for the next COMPONENT get.
	target = text;
	oidPrefix = SnmpOid.parseOid(oid);

	return ScanOutcome.CARRY_ON;
    }

    /**
     * The stages of a poll cycle.
     */
    private enum PollState {
	SYSTEM("system"),
	COMPONENT_DISCOVERY("componentDiscovery"),
	COMPONENT("component");

	/**
	 * The label is what toString returns, so the state log entry shows, for example,
	 * "componentDiscovery" instead of the constant name.
	 */
	private final String label;

	PollState(String label) {
	    this.label = label;
	}

	public String toString() {
	    return label;
	}
    }

}  // end class PollingSystem
