package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Represents one Connectivity Unit row in a fibre-channel device model.
 */
final class FcConnUnit extends SnmpDeviceBase
{

    private static final int REPORT_ERROR_BASE = 14000;

    // Field index values:---------------------------------------------------
    static final int INDEX_UNIT_ID         =  0;  // Unit ID.
    static final int INDEX_GLOBAL_ID       =  1;  // Global ID.
    static final int INDEX_DOMAIN_ID       =  2;  // Domain ID.
    static final int INDEX_MODULE_ID       =  3;  // Module ID.
    static final int INDEX_PRODUCT         =  4;  // Product.
    static final int INDEX_SERIAL          =  5;  // Serial Number.
    static final int INDEX_NAME            =  6;  // Name.
    static final int INDEX_INFO            =  7;  // Info.
    static final int INDEX_CONTACT         =  8;  // Contact.
    static final int INDEX_LOCATION        =  9;  // Location.
    static final int INDEX_UP_TIME         = 10;  // Up Time.
    static final int INDEX_CON_TYPE        = 11;  // Con. Type.
    static final int INDEX_STATE           = 12;  // State.
    static final int INDEX_STATUS          = 13;  // Status.
    static final int INDEX_PROXY_MASTER    = 14;  // Proxy Master.
    static final int INDEX_PRINCIPAL       = 15;  // Principal.
    static final int INDEX_CONTROL         = 16;  // Control.
    static final int INDEX_PORT_COUNT      = 17;  // Port Count.

    // Not part of snmp data set, added for report purpose:---------------
    static final int INDEX_SENSOR_COUNT      = 18;   // Sensor Count.
    /**
     * This has the same value as INDEX_SENSOR_COUNT.
     */
    static final int INDEX_SENSOR_COUNT_ALT  = 18;   // Sensor Count.
    static final int INDEX_REVISIONS_COUNT   = 19;   // Number of Revision entries.
    static final int INDEX_LAST              = 20; // Length for the report field array.

    static final int LEVEL_NONE = 0;
    static final int LEVEL_ONE  = 1;
    static final int LEVEL_TWO  = 2;

    // The indices of the fields to include in a report, in order:----------
    private static final short[] FIELD_ORDER = {
        INDEX_UNIT_ID, INDEX_GLOBAL_ID, INDEX_DOMAIN_ID, INDEX_MODULE_ID, INDEX_PORT_COUNT,
        INDEX_SENSOR_COUNT, INDEX_REVISIONS_COUNT, INDEX_UP_TIME, INDEX_CON_TYPE, INDEX_STATE,
        INDEX_STATUS, INDEX_PROXY_MASTER, INDEX_PRINCIPAL, INDEX_CONTROL,
        INDEX_PRODUCT, INDEX_SERIAL, INDEX_NAME, INDEX_INFO, INDEX_CONTACT, INDEX_LOCATION
    };

    // Names of the enumerated values of the fields of this device:
    private static final String[] UNIT_TYPE_NAMES   = new String[] { null,
        "Unknown", "Other", "Hub", "Switch", "Gateway", "Converter", "HBA", "Proxy-Agent",
        "Storage-Device", "Host", "Storage-Subsystem", "Module",
        "Swdriver", "Storage-Access-Device", "WDM", "UPS"
    };
    private static final String[] ONLINE_STATE_NAMES =
        new String[] { null, "Unknown", "Online", "Offline" };
    private static final String[] STATUS_NAMES =
        new String[] { null, "Unknown", "Unused", "Ok", "Warning", "Failed" };
    private static final String[] YES_NO_NAMES = new String[] { null, "Unknown", "No", "Yes" };
    private static final String[] CONTROL_NAMES =
        new String[] { null, "Unknown", "Invalid",
            "ResetConnUnitColdStart", "ResetConnUnitWarmStart",
            "OfflineConnUnit", "OnlineConnUnit"
        };

    // Icon codes corresponding to enum values:------------------------------
    private static final int[] STATE_CODES    = new int[] {
        4, 4, 1, 2
    };
    private static final int[] STATUS_CODES   = new int[] {
        4, 4, 4, 1, 2, 3
    };
    private static final int[] CONTROL_CODES  = new int[] {
        4, 4, 3, 4, 4, 2, 1
    };

    private static final String REPORT_TAG = "CUFC";

    static final String UP_TIME_LABEL  = "Up Time";

    // Model name that identifies a Cisco product:-------------------------
    private static String MODEL_MARKER = "";

    // SNMP OIDs needed for this poller:------------------------------------
    static final OidNode ROOT_OID       = new ChildMap(OidNode.NODE_1_3_6_1_3,    94);
    static final OidNode ENTERPRISE_OID = new ChildMap(ROOT_OID,           1);
    static final OidNode SYSTEM_OID     = new ChildMap(ENTERPRISE_OID,   6);
    static final OidNode REVS_OID       = new OidNode(ENTERPRISE_OID,    7); // Revision records
    static final OidNode SENSORS_OID    = new OidNode(ENTERPRISE_OID,    8); // Sensor records.
    static final OidNode CONN_UNIT_OID  = new ChildMap(SYSTEM_OID,       1);

    // Parts of the OID for each related field (1000: value is not stored):
    static final OidNode[] FIELD_OIDS  = new OidNode[] {
        new OidEntry(CONN_UNIT_OID, 1, INDEX_UNIT_ID),
        new OidEntry(CONN_UNIT_OID, 2, INDEX_GLOBAL_ID),
        new OidEntry(CONN_UNIT_OID, 3, INDEX_CON_TYPE),
        new OidEntry(CONN_UNIT_OID, 4, INDEX_PORT_COUNT),
        new OidEntry(CONN_UNIT_OID, 5, INDEX_STATE),
        new OidEntry(CONN_UNIT_OID, 6, INDEX_STATUS),
        new OidEntry(CONN_UNIT_OID, 7, INDEX_PRODUCT),
        new OidEntry(CONN_UNIT_OID, 8, INDEX_SERIAL),
        new OidEntry(CONN_UNIT_OID, 9, INDEX_UP_TIME),
        new OidEntry(CONN_UNIT_OID, 10, 1000),
        new OidEntry(CONN_UNIT_OID, 11, INDEX_DOMAIN_ID),
        new OidEntry(CONN_UNIT_OID, 12, INDEX_PROXY_MASTER),
        new OidEntry(CONN_UNIT_OID, 13, INDEX_PRINCIPAL),
        new OidEntry(CONN_UNIT_OID, 14, 1000),
        new OidEntry(CONN_UNIT_OID, 15, 1000),
        new OidEntry(CONN_UNIT_OID, 16, INDEX_MODULE_ID),
        new OidEntry(CONN_UNIT_OID, 17, INDEX_NAME),
        new OidEntry(CONN_UNIT_OID, 18, INDEX_INFO),
        new OidEntry(CONN_UNIT_OID, 19, INDEX_CONTROL),
        new OidEntry(CONN_UNIT_OID, 20, INDEX_CONTACT),
        new OidEntry(CONN_UNIT_OID, 21, INDEX_LOCATION)
    };

    /** Polling stages for devices. */
    private static final class PollState implements Serializable, Comparable {

        public static final PollState NEXT_SYSTEM   = new PollState("getNextSystem", 0);
        public static final PollState NEXT_REVS     = new PollState("getNextRevs", 1);
        public static final PollState NEXT_SENSORS  = new PollState("getNextSensors", 2);

        /** Constructs a PollState. */
        private PollState(String name, int index) {
            stateOrdinal = index;
            stateName = name;
        }
        private final int stateOrdinal;
        private final String stateName;

        protected final Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }
        public int comparePosition(PollState o) {
            return stateOrdinal - o.stateOrdinal;
        }
        public final boolean equals(Object obj) {
            return this == obj;
        }
        public final Class declaringType() {
            Class object = this.getClass();
            Class parent = object.getSuperclass();
            if (parent == (objectClass == null ?
                (objectClass = classForName("java.lang.Object")) : objectClass)) {
                return object;
            }
            return parent;
        }
        public final int hashCode() {
            return System.identityHashCode(this);
        }
        public final String name() {
            return stateName;
        }
        public final int position() {
            return stateOrdinal;
        }
        public int compareTo(Object o) {
            return comparePosition((PollState) o);
        }
        public String toString() {
            return stateName;
        }
    } // End of PollState.
    //------------------------------------------------------------------------------------
    // Internal class fields:-----------------------------------------------------------
    private PollState pollState;
    private byte vendorCode;
    private boolean typeResolved;
    static Class objectClass;

    static Class classForName(String className) {
        try
        {
            try
            {
                return Class.forName(className);
            } catch (ClassNotFoundException classnotfoundexception) {
                // The ClassNotFoundException is wrapped in an Error and then rethrown unchecked.
                throw new NoClassDefFoundError().initCause(classnotfoundexception);
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Constructs a new FcConnUnit object and writes it to the data store. */
    FcConnUnit() {
        super('\u0010');
        // Space is allocated and the record is written under the data-store lock, so no other
        // record can take the same space in between.
        synchronized(DataStore.lock) {
            address = DataStore.findSpace(flags);
            beginPoll();
            DataStore.writeRecord(this);
        }
    }
    /** Constructs an FcConnUnit object by loading it from the file. */
    FcConnUnit(RandomAccessFile file) throws IOException {
        super('\u0010');
        beginPoll();
        // Fields are read back in array order, so the order in beginPoll must match the stored
        // layout.
        DataField.readAll(fields, file); // Same order.
        // The product check is repeated after loading from file, because beginPoll has just reset
        // the vendor code to 73.
        if (MODEL_MARKER.length() > 0
                && fields[INDEX_PRODUCT].toString().indexOf(MODEL_MARKER) >= 0) {
            vendorCode = 67; // Cisco
        }
    }

    /** Creates the fields and the two sub-object maps (revisions, sensors). */
    protected void beginPoll() {
        // Only the 18 SNMP fields are stored. The sensor and revision counts exist only in the
        // report array built by buildReportFields.
        fields = new DataField[INDEX_LAST - 2];
        fields[ 0] = new ByteField("Unit ID.", 16);
        fields[ 1] = new ByteField("Global ID.", 16);
        fields[ 2] = new ByteField("Domain ID.", 3);
        fields[ 3] = new ByteField("Module ID.", 16);
        fields[ 4] = new InputField("Product", 80);
        fields[ 5] = new InputField("Serial Number", 80);
        fields[ 6] = new InputField("Name", 80);
        fields[ 7] = new InputField("Info", 80);
        fields[ 8] = new InputField("Contact", 80);
        fields[ 9] = new InputField("Location", 80);
        fields[10] = new LongField("Up Time");
        fields[11] = new FieldByte("Con. Type");
        fields[12] = new EnumField("State", ONLINE_STATE_NAMES, STATE_CODES);
        fields[13] = new EnumField("Status", STATUS_NAMES, STATUS_CODES);
        fields[14] = new EnumField("Proxy Master", YES_NO_NAMES);
        fields[15] = new EnumField("Principal", YES_NO_NAMES);
        fields[16] = new EnumField("Control", CONTROL_NAMES, CONTROL_CODES);
        fields[17] = new ShortField("Port Count");
        // One map for the revisions, one for the sensors:
        subObjects = new HashMap[2];
        subObjects[0] = new HashMap();
        subObjects[1] = new HashMap();
        typeResolved = false;
        // Each poll starts again from code 73 with the vendor unresolved. The product check and
        // identifyVendor may change it later.
        vendorCode = 73; // Inrange
        // The marker is static and is read from configuration only while it is still empty, so all
        // units share the first value loaded.
        if (MODEL_MARKER.length() < 1) {
            MODEL_MARKER = Config.getStringValueOrDefault("CiscoRecognise", "MDS 9020");
        }
    } // End of beginPoll().

    /** Returns the stored fields extended by the sensor and revision counts
        for the report.
 */
    private DataField[] buildReportFields() {
        // The report array has INDEX_LAST (20) slots: the stored fields are copied in, and the two
        // counts fill slots 18 and 19.
        DataField[] result = new DataField[INDEX_LAST];
        int length = fields.length;
        for (int index = 0; index < length; index++) {
            result[index] = fields[index];
        }
        result[INDEX_SENSOR_COUNT] = new ShortField("Sensor Count");
        result[INDEX_REVISIONS_COUNT] = new ShortField("Revisions Count");
        ((ShortField)result[INDEX_SENSOR_COUNT]).setValue((short)subObjects[1].size());
        ((ShortField)result[INDEX_REVISIONS_COUNT]).setValue((short)subObjects[0].size());
        return result;
    }

    private void identifyVendor() {
        // The vendor is resolved only once.
        if (typeResolved) {
            return;
        }
        // The flag is set before the search, so the device list is scanned once even when no
        // matching device is found.
        typeResolved = true;
        for (FibreDevice device = (FibreDevice)FibreDevice.getFirstDevice();
                device != null; device = (FibreDevice)device.getNext()) {
            if (device.getSystemData() == this) {
                // The code 81 is chosen only when the masked status bits equal 304. Otherwise the
                // code stays as set by beginPoll or by the product check.
                if ((device.getStatusBits() & 0xff0) == 304) {
                    vendorCode = 81; // Qlogic
                }
                LogWriter.addEntry(14101,
                    "Type Set to " + describeField(-1));
                return;
            }
        }
        LogWriter.addEntry(14502, "Unable to identify Device");
    }
    /** Stores the unit identifier in the device before building its report.
*/
    ReportBuilder buildReport(FibreDevice device) {
        // Field 2 of the device gets the unit identifier (index -3) before the base report is
        // built.
        device.setField(2, describeField(-3));
        return super.buildReport(device);
    }
    /** Returns the text for the field with the given index; negative indices
        give the identification strings of the device.
 */
    String describeField(int index) {
        switch (index) {
            case -4:
                return "FibreC";
            case -3:
                // For codes other than 67 and 81, the identifier is built from unit ID bytes 5, 6
                // and 7, giving six hex characters. This relies on the unit ID field holding at
                // least 8 bytes.
                if (vendorCode != 67 && vendorCode != 81) {
                    // Hex of bytes 5 to 7 of the unit ID.
                    byte[] xlatedata = ((ByteField) fields[INDEX_UNIT_ID]).copyBytes();
                    StringBuilder formatted = new StringBuilder();
                    for (int i = 5; i < 8; i++) {
                        formatted.append(NetUtil.toHex(xlatedata[i], 2));
                    }
                    return formatted.toString();
                }
                return fields[INDEX_SERIAL].toString();
            case -2:
                if (vendorCode == 67) {
                    return MODEL_MARKER;
                }
                return fields[INDEX_PRODUCT].toString();
            case -1:
                // The vendor is resolved lazily, so the name returned can depend on the device
                // list at the time of the first call.
                identifyVendor();
                switch (vendorCode) {
                    case 67:
                        return "Cisco";
                    case 81:
                        return "Qlogic";
                    default:
                        return "Inrange";
                }
            case INDEX_UP_TIME: return formatUpTime(fields[INDEX_UP_TIME].getMaxLength());
            // This reports the stored port count.
            case INDEX_PORT_COUNT: return fields[INDEX_PORT_COUNT].toString();
            case INDEX_SENSOR_COUNT: return Integer.toString(subObjects[1].size());
            case INDEX_REVISIONS_COUNT: return Integer.toString(subObjects[0].size());
            default:
                return super.describeField(index);
        }
    }
    /** Returns the vendor code of this unit.
 */
    byte getCategory() {
        identifyVendor();
        return vendorCode;
    }
    /** Sends the next GetNext request for the current OID.
 Returns false if the poll state is not known.
 */
    boolean handleResponse(Snmpmgr snmpManager) throws PelmeLorException
    {
        switch (pollState.position()) {
            case 0: // NEXT_SYSTEM
            case 1: // NEXT_REVS
            case 2: // NEXT_SENSORS
                // The same single-variable GetNext is sent in every stage. Only the OID held in
                // communityString differs.
                snmpManager.setObjCount(1);
                snmpManager.setObjId(1, communityString);
                snmpManager.sendGetNextRequest();
                return true;
            // Any other position returns false and sends no request.
            default: ;
        }
        return false;
    }
    /** Writes the report of the device: the header, the data of this unit,
 then the revision and sensor records.
 */
    boolean accepts(FibreDevice device, char type)
    {
        ReportFile reportFile = new ReportFile(device, type);
        Integer[] keys;
        boolean success;

        try
        {
            // Output order is the header, then this unit's record, then the revision records
            // followed by the sensor records, each in sorted key order.
            reportFile.appendBytes(device.buildRecord(type)); // Message header.
            reportFile.setTransferOffset(device.getPreviousState());
            reportFile.appendBytes(buildReportBytes((Device) device));
            for (int index = 0; index < subObjects.length; index++) {
                keys = sortedKeys(index, true);
                for (int item = 0; item < keys.length; item++) {
                    reportFile.appendBytes(((FibreSubObject)subObjects[index].get(keys[item])).getBytes2());
                }
            }
            success = true;
        }
        catch (Exception x2)
        {
            LogWriter.addEntry(14613,
                "FAILED TO WRITE REPORT [" + reportFile + "]: " + x2);
            success = false;
        }
        // The report is closed on failure too, with the success flag telling closeReport what
        // happened.
        reportFile.closeReport(success);
        return success;
    } // End of accepts().

    private byte[] buildReportBytes(Device device) {
        return DataField.buildRecord(REPORT_TAG, buildReportFields(), FIELD_ORDER);
    }

    /** Generates HTML describing the record layout of the FcConnUnit object.
@param option 0 yields the data store layout; 1 yields the report layout
@see DataField#layoutHtmlDataStore
@see DataField#layoutHtmlReport
*/
    static String renderReport(int option)
    {
        FcConnUnit profile = null;
        try
        {
            // A profile loaded from a null file is used only for its field layout. Any failure is
            // swallowed and reported as an HTML message.
            profile = new FcConnUnit(null);
        }
        catch (Exception x)
        {
            ;
        }
        if (profile == null)
        {
            return "<p>No FcConnUnit object!</p>\n";
        }
        switch (option)
        {
            case 0:
                return DataField.layoutHtmlDataStore(profile.fields,
                    profile.getKey(),
                    "CNT / Inrange ConnUnit");
            case 1:
                return DataField.layoutHtmlReport(profile.buildReportFields(), FIELD_ORDER,
                    REPORT_TAG, "CNT / Inrange ConnUnit");
            default:
                return "<p>Bad Type: " + option + "</p>\n";
        }
    }
    /** Logs this unit and its revision and sensor records.
*/
    void onInit() {
        LogWriter.addEntry(14201,
            "  " + describe() + " FcConnUnit Sys");
        // Index 0 is the revision map and index 1 is the sensor map, matching beginPoll.
        for (int index = 0; index < 2; index++) {
            Integer[] keys = sortedKeys(index, true);
            for (Integer id : keys)
            {
                FibreSubObject obj = getSubObject(index, id);
                LogWriter.addEntry(14202,
                    "   " + obj.describe() + " " + obj);
            }
        }
    }
    /** Renders a formatted up-time string given the value in hundredths
 of a second.
 */
    String formatUpTime(long os2cil) {
        StringBuffer buffer = new StringBuffer(); // Result.
        DecimalFormat format = new DecimalFormat("00");
        // Up time arrives in hundredths of a second, and each divisor is one unit in hundredths: a
        // week is 7*24*3600*100 = 60480000 and a day is 8640000. For example, 8646100 gives "1
        // days, 00:01:01.00".
        long during = os2cil / 60480000L; // Weeks.
        long period = os2cil % 60480000L;
        long simplex = period / 8640000L; // Days.
        long syntagm = period % 8640000L;
        long periode = syntagm / 360000L; // Hours.
        long structure = syntagm % 360000L;
        long materai = structure / 6000L; // Minutes.
        long stamp = structure % 6000L;
        long synergy = stamp / 100L; // Seconds.
        long phase = stamp % 100L; // Hundredths.
        // The weeks part is left out when it is zero, but days are always shown, even as "0 days".
        if (during > 0) {
            buffer.append(during);
            buffer.append(" weeks, ");
        }
        buffer.append(simplex);
        buffer.append(" days, ");
        buffer.append(format.format(periode));
        buffer.append(':');
        buffer.append(format.format(materai));
        buffer.append(':');
        buffer.append(format.format(synergy));
        buffer.append('.');
        buffer.append(format.format(phase));
        return buffer.toString();
    } // End of formatUpTime.
    /** Resets polling to the start of the system table.
*/
    void onClose()
    {
        // This restarts the walk at the system subtree for the next poll.
        pollState = PollState.NEXT_SYSTEM;
        communityString = SYSTEM_OID.toOid();
    }
    /** Handles one decoded SNMP response value and moves through the poll stages.
 */
    ScanOutcome processData(String targetOid, byte[] data) {
        int oidIndex, pos;
        // communityString holds the OID the next GetNext continues from. It is overwritten
        // whenever the walk moves to the next subtree.
        this.communityString = targetOid;
        target = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        oidPrefix = SnmpOid.parseOid(targetOid);
        switch (pollState.position()) {
            case 0: // NEXT_SYSTEM
                if (SYSTEM_OID.isUnder(oidPrefix)) {
                    // Clear the parts of the OID below the field column:
                    for (pos = CONN_UNIT_OID.getDepth() + 1; pos < oidPrefix.length; pos++) {
                        oidPrefix[pos] = 0;
                    }
                    oidIndex = OidNode.indexOf(oidPrefix, FIELD_OIDS);
                    // A negative index means the OID is under the system subtree but is not a
                    // known column. That ends the system walk, just like leaving the subtree does.
                    if (oidIndex >= 0) {
                        // Entries marked 1000 are columns that are walked but never stored.
                        if (oidIndex < 1000) {
                            fields[oidIndex].setValue(target);
                        }
                    } else {
                        pollState = PollState.NEXT_REVS;
                    }
                } else {
                    pollState = PollState.NEXT_REVS;
                } // End of Oid check.
                // The product check happens here because the product field holds its final value
                // only once the system walk is over.
                if (pollState == PollState.NEXT_REVS) {
                    communityString = REVS_OID.toOid();
                    if (MODEL_MARKER.length() > 0 && fields[INDEX_PRODUCT].toString().indexOf(MODEL_MARKER) >= 0) {
                        vendorCode = 67; // Cisco
                    }
                    if (vendorCode == 67) {
                    }
                }
                break;
            case 1: // NEXT_REVS
                if (REVS_OID.isUnder(oidPrefix)) {
                    pos = oidPrefix.length -1;
                    // The last OID component is the record number, and it is the map key. A record
                    // is created the first time its number appears, and later columns update that
                    // same record.
                    oidIndex = oidPrefix[pos]; // Revision record number.
                    RevisionRecord record = (RevisionRecord) subObjects[0].get(new Integer(oidIndex));
                    if (record == null) {
                        record = new RevisionRecord (oidIndex, this);
                        subObjects[0].put(record.getNumber(), record);
                    }
                    record.applyValue(oidPrefix, target);
                } else {
                    pollState = PollState.NEXT_SENSORS;
                    communityString = SENSORS_OID.toOid();
                } // End of Oid check.
                break;
            case 2: // NEXT_SENSORS
                if (SENSORS_OID.isUnder(oidPrefix)) {
                    // The last OID component is the sensor number, handled the same way as
                    // revision records.
                    oidIndex = oidPrefix[oidPrefix.length - 1]; // Sensor record number.
                    FcConnSensor sensor = (FcConnSensor) subObjects[1].get(new Integer(oidIndex));
                    if (sensor == null) {
                        sensor = new FcConnSensor(oidIndex, this);
                        subObjects[1].put(sensor.getNumber(), sensor);
                    }
                    sensor.storeField(oidPrefix, target);
                } else {
                    // All done: Stop operation without sending another request.
                    return ScanOutcome.ALL_DONE;
                }
                break;
            default:
                return ScanOutcome.ERROR;
        }
        return ScanOutcome.CARRY_ON;
    }

}
