/*
 * Holds one row of a component table for a parent system as 17 data fields stored in the DataStore
 * record file. One constructor allocates and writes a new record for a given row index and parent.
 * The other rebuilds the fields from the record file and leaves parent unset until onAdded looks
 * it up by the stored address and registers this object in slot 0. storeField maps an incoming OID
 * to a field through COMPONENT_CHILDREN and notes that something changed.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class AdicComponent extends FibreSubObject {
    private static final int LOG_CODE_BASE = 90000;
    static final int FIELD_PARENT = 0;
    static final int FIELD_INDEX = 1;
    static final int FIELD_TYPE = 2;
    static final int FIELD_NAME = 3;
    static final int FIELD_INFO = 4;
    static final int FIELD_LOCATION = 5;
    static final int FIELD_VENDOR = 6;
    static final int FIELD_SERIAL = 7;
    static final int FIELD_STATUS = 8;
    static final int FIELD_RED_ID = 9;
    static final int FIELD_FIRMWARE = 10;
    static final int FIELD_AISLE = 11;
    static final int FIELD_FRAME = 12;
    static final int FIELD_RACK = 13;
    static final int FIELD_CHASSIS = 14;
    static final int FIELD_BLADE = 15;
    static final int FIELD_IP_ADDRESS = 16;
    static final int FIELD_COUNT = 17;
    /**
     * STATUS_NAMES and STATUS_MAP have six entries each and are passed together to the Status
     * EnumField, so an entry added to one needs a matching entry in the other.
     */
    static final String[] STATUS_NAMES = new String[]{null, "Unknown", "Unused", "Ok", "Warning", "Failed"};
    static final String[] COMPONENT_NAMES = new String[]{null,
                                                         "MCB",
                                                         "CMB",
                                                         "I/O Blade",
                                                         "RCU",
                                                         "Network Chassis",
                                                         "Control Module",
                                                         "Expandion Module",
                                                         "Power Supply"};
    private static final int[] STATUS_MAP = new int[]{0, 4, 4, 1, 2, 3};
    private static final String TAG_NAME = "Component";
    static final OidNode COMPONENT_OID = new OidNode(PollingSystem.systemsGroup, 10);
    static final OidNode COMPONENT_TABLE_OID = new ChildMap(COMPONENT_OID, 1);
    /**
     * Each entry ties a column number under COMPONENT_TABLE_OID to a field position. No entry
     * exists for column 9 or for FIELD_PARENT and FIELD_INDEX, which are set only by the
     * constructor or the record file.
     */
    static final OidNode[] COMPONENT_CHILDREN = new OidNode[]{
            new OidEntry(COMPONENT_TABLE_OID, 2, FIELD_TYPE),
            new OidEntry(COMPONENT_TABLE_OID, 3, FIELD_NAME),
            new OidEntry(COMPONENT_TABLE_OID, 4, FIELD_INFO),
            new OidEntry(COMPONENT_TABLE_OID, 5, FIELD_LOCATION),
            new OidEntry(COMPONENT_TABLE_OID, 6, FIELD_VENDOR),
            new OidEntry(COMPONENT_TABLE_OID, 7, FIELD_SERIAL),
            new OidEntry(COMPONENT_TABLE_OID, 8, FIELD_STATUS),
            new OidEntry(COMPONENT_TABLE_OID, 10, FIELD_RED_ID),
            new OidEntry(COMPONENT_TABLE_OID, 11, FIELD_FIRMWARE),
            new OidEntry(COMPONENT_TABLE_OID, 12, FIELD_AISLE),
            new OidEntry(COMPONENT_TABLE_OID, 13, FIELD_FRAME),
            new OidEntry(COMPONENT_TABLE_OID, 14, FIELD_RACK),
            new OidEntry(COMPONENT_TABLE_OID, 15, FIELD_CHASSIS),
            new OidEntry(COMPONENT_TABLE_OID, 16, FIELD_BLADE),
            new OidEntry(COMPONENT_TABLE_OID, 17, FIELD_IP_ADDRESS)};

    AdicComponent(int index, PollingSystem parent) {
        super('\u0085');

        this.parent = parent;
        // Allocation, field setup and the first write run inside one block synchronized on
        // DataStore.lock, so no other block holding that lock runs between finding space and
        // writing the record.
        synchronized (DataStore.lock) {
            address = DataStore.findSpace(flags);
            // Fields must exist before the parent address and index are set and before writeRecord
            // stores them.
            createFields();
            ((LongField) fields[FIELD_PARENT]).setValue(parent.getAddress());
            ((IntField) fields[FIELD_INDEX]).setValue(index);
            DataStore.writeRecord(this);
        }
        refreshDisplay();
    }

    AdicComponent(RandomAccessFile dsFile) throws IOException {
        super('\u0085');

        parent = null;
        createFields();
        // The file constructor relies on createFields building the same slots with the same types,
        // because readAll fills this array from the record file.
        DataField.readAll(fields, dsFile);
        refreshDisplay();
    }

    private void refreshDisplay() {
        // number and name are derived from the stored index, so they are refreshed only after the
        // fields hold their values; slot 0 is the position onAdded uses in the parent.
        number = new Integer(getFieldInt(FIELD_INDEX));
        name = toString();
        slot = 0;
    }

    private void createFields() {
        fields = new DataField[17];
        fields[FIELD_PARENT] = new LongField("Parent DataStore Address");
        fields[FIELD_INDEX] = new IntField("Index");
        fields[FIELD_TYPE] = new EnumField("Type", COMPONENT_NAMES);
        fields[FIELD_NAME] = new InputField("Name", 30);
        fields[FIELD_INFO] = new InputField("Info", 30);
        fields[FIELD_LOCATION] = new InputField("Location", 30);
        fields[FIELD_VENDOR] = new InputField("Vendor", 30);
        fields[FIELD_SERIAL] = new InputField("Serial", 30);
        fields[FIELD_STATUS] = new EnumField("Status", STATUS_NAMES, STATUS_MAP);
        fields[FIELD_RED_ID] = new IntField("RED Id");
        fields[FIELD_FIRMWARE] = new InputField("Firmware", 30);
        fields[FIELD_AISLE] = new IntField("Aisle");
        fields[FIELD_FRAME] = new IntField("Frame");
        fields[FIELD_RACK] = new IntField("Rack");
        fields[FIELD_CHASSIS] = new IntField("Chassis");
        fields[FIELD_BLADE] = new IntField("Blade");
        fields[FIELD_IP_ADDRESS] = new InputField("IP Address", 20);
    }

    void onAdded() {
        // The parent is found by the address saved in FIELD_PARENT, read through getMaxLength, and
        // it must be an AdicSys or the cast throws ClassCastException.
        parent = ((AdicSys) DataStore.getSpecific(fields[FIELD_PARENT].getMaxLength()));
        parent.addSubObject(slot, this);
    }

    String buildReport() {
        return new StringBuffer(1000).toString();
    }

    byte[] getBytes2() {
        return null;
    }

    static String renderTable(int type) {
        AdicComponent component = null;
        try {
            // A throwaway instance is attempted from a null file. If that constructor throws, the
            // message paragraph is returned; otherwise the result is an empty string.
            component = new AdicComponent(null);
        }
        catch (Exception fe) {}
        if (component == null) {
            return "<p>No AdicComponent object!</p>\n";
        }
        return "";
    }

    boolean storeField(int[] oid, String value) {
        boolean ipAddressSet;
        boolean changed;

        // Zeroing the last element changes the caller's array and, because findNode trims trailing
        // zeros, drops the row index from the lookup. For example, an OID ending 17.4 is looked up
        // as ending at 17.
        oid[oid.length - 1] = 0;
        int index = OidNode.indexOf(oid, COMPONENT_CHILDREN);
        // A non-negative result is used directly as the fields position, so the matched entry's
        // getIndex must give a field constant. A result of -1 (no node) or -2 (node not in the
        // list) goes to the log branch.
        if (index >= 0) {
            changed = true;
            fields[index].setValue(value);
            ipAddressSet = index == FIELD_IP_ADDRESS;
        }
        else {
            changed = false;
            ipAddressSet = false;
            if (Config.hasFlag(64)) {
                LogWriter.addEntry(90612, "AdicComponent.store() ILLEGAL INDEX: " + index);
            }
        }
        // modified stays true once set; a failed lookup never clears it.
        modified = (modified || changed);
        // True only when the IP address field was the one written; any other field, or a failed
        // lookup, gives false.
        return ipAddressSet;
    }

    public String toString() {
        // Example: index 3 prints as "Adic Component [3] " followed by the Location field's text.
        // An index of Integer.MIN_VALUE prints as unknown through IntField.toString.
        return "Adic Component [" + fields[FIELD_INDEX] + "] " + fields[FIELD_LOCATION];
    }
}
