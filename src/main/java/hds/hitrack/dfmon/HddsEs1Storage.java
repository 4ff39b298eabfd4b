/*
 * A persisted record for one storage unit under an HddsEs1Sys, with ten typed fields stored
 * through DataStore. A new record allocates space and is written while holding DataStore.lock. A
 * loaded record reads its fields from a file and gets its parent later in onAdded(), which
 * attaches it to slot 2 of that parent. store() maps an incoming index onto a field through
 * ENTRY_DESCRIPTORS and reports whether the status field changed. toXml() and renderPage() output
 * only DISPLAY_FIELDS.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Node holding HDDS (ES1) Storage data.
 *
 */

final class HddsEs1Storage extends AbstractReportItem {

    /**
     * Construct Storage record for updating.
     * Description==>>Construct Storage record for updating.
     */
    HddsEs1Storage(int index, HddsEs1Sys parent) {
        super('\u00b3');
        this.parent = parent;

        // Space is found, filled and written under one lock, so no other holder of DataStore.lock
        // can take the same space between findSpace and writeRecord.
        synchronized (DataStore.lock) {
            address = DataStore.findSpace(flags);
            createFields();
            ((LongField) fields[PARENT_ADDRESS_INDEX]).setValue(parent.getAddress());
            ((IntField) fields[INDEX_INDEX]).setValue(index);
            // The write happens after the parent address and index are set, so the stored record
            // already holds both.
            DataStore.writeRecord(this);
        }

        // Runs after the fields exist, because initState reads the index field.
        initState();
    }

    /**
     * Construct Storage record from DataStore record.
     * Description==>>Construct Storage record from DataStore record.
     */
    HddsEs1Storage(RandomAccessFile file) throws IOException {
        super('\u00b3');
        // The parent is unknown when loading from a file; onAdded resolves it later.
        this.parent = null;
        createFields();
        // createFields must run first so that readAll has field objects to fill.
        DataField.readAll(fields, file);
        initState();
    }

    /**
     * Initialize common Storage data.
     * Description==>>Initialize common Storage data.
     */
    private void initState() {
        number = new Integer(getFieldInt(INDEX_INDEX));
        name = toString();
        // Slot 2 is where onAdded registers this object with its parent, and renderPage uses
        // sectionNames[2] as well.
        slot = 2;
    }

    /**
     * Instantiate data fields.
     * Description==>>Instantiate data fields.
     */
    private void createFields() {
        // The array is sized STATUS_INDEX + 1 = 10, so RESERVED_INDEX falls outside it.
        fields = new DataField[STATUS_INDEX + 1];
        fields[PARENT_ADDRESS_INDEX] = new LongField("Parent DataStore Address");
        fields[INDEX_INDEX] = new IntField("Index");
        fields[SERVER_ID_INDEX] = new InputField("Server ID", 40);
        fields[TYPE_INDEX] = new EnumField("Type", TYPE_NAMES);
        fields[MODEL_INDEX] = new InputField("Model", 32);
        fields[SERIAL_INDEX] = new InputField("Serial", 32);
        fields[FIRMWARE_INDEX] = new InputField("Firmware", 32);
        fields[CAPACITY_INDEX] = new LongField("Capacity");
        fields[CHANNEL_UNIT_INDEX] = new InputField("Channel Unit", 32);
        fields[STATUS_INDEX] = new EnumField("Status", STATUS_NAMES, STATUS_SEVERITY);
    }

    /**
     * Do post-add processing.
     * Description==>>Do post-add processing.
     */
    void onAdded() {
        parent = (HddsEs1Sys) DataStore.getSpecific(fields[PARENT_ADDRESS_INDEX].getMaxLength());
        // Makes this storage record a sub-object of its system in slot 2.
        parent.addSubObject(slot, this);
    }

    /**
     * Return String containing XML representation of object.
     * Description==>>Return String containing XML representation of object.
     */
    String toXml() {
        StringBuffer buf = new StringBuffer(1000);
        buf.append("<Storage>\r\n");

        // Only DISPLAY_FIELDS are written, so the parent address never appears in the XML.
        for (int i = 0; i < DISPLAY_FIELDS.length; ++i)
            buf.append(NetUtil.toXml(fields[DISPLAY_FIELDS[i]]));

        buf.append("</Storage>\r\n");
        return buf.toString();
    }

    byte[] getBytes2() {
        return null;
    }

    /**
     * Render page.
     * Description==>>Render page.
     */
    static String renderPage(int code) {
        // Builds a throwaway instance only for its field definitions; any exception leaves it null
        // and yields the "No HddsEs1Storage object!" message.
        HddsEs1Storage storage = null;

        try {
            storage = new HddsEs1Storage((RandomAccessFile) null);
        }
        catch (Exception e2) {}

        if (storage == null)
            return "<p>No HddsEs1Storage object!</p>\n";

        // Code 0 selects the HTML DataStore layout, code 1 the XML report layout, and any other
        // code returns an error paragraph.
        switch (code) {
            case 0:
                return DataField.layoutHtmlDataStore(storage.fields, storage.getKey(), "HDDS (ES1) Storage");

            case 1:
                return DataField.layoutXmlReport(storage.fields, DISPLAY_FIELDS, STORAGE_TITLE, HddsEs1Sys.sectionNames[2]);

            default:
                return "<p>Bad Type: " + code + "</p>\n";
        }
    }

    /**
     * Store new data if appropriate.
     * Description==>>Store new data if appropriate.
     */
    boolean store(int index[], String value) {
        // Overwrites the caller's last index element with 0 before the lookup.
        index[index.length - 1] = 0;
        int subType = OidNode.indexOf(index, ENTRY_DESCRIPTORS);

        if (subType >= 0) {
            modified = true;
            fields[subType].setValue(value);
            // The field is updated and modified is set for any match, but true is returned only
            // when the status field changed.
            return (subType == STATUS_INDEX);
        }
        else {
            // A negative subType means no descriptor matched, and it is logged only when config
            // flag 64 is set.
            if (Config.hasFlag(64))
                LogWriter.addEntry(90612, "HddsEs1Node.store() ILLEGAL INDEX: " + subType);
        }

        return false;
    }

    /**
     * Get string representation of object.
     * Description==>>Get string representation of object.
     */
    public String toString() {
        return ("Storage [" + fields[INDEX_INDEX] + ']');
    }

    static final int PARENT_ADDRESS_INDEX = 0;
    static final int INDEX_INDEX = 1;
    static final int SERVER_ID_INDEX = 2;
    static final int TYPE_INDEX = 3;
    static final int MODEL_INDEX = 4;
    static final int SERIAL_INDEX = 5;
    static final int FIRMWARE_INDEX = 6;
    static final int CAPACITY_INDEX = 7;
    static final int CHANNEL_UNIT_INDEX = 8;
    static final int STATUS_INDEX = 9;
    static final int RESERVED_INDEX = STATUS_INDEX + 1;

    private static final String[] TYPE_NAMES = {
        null, "SCSI"
    };

    /**
     * STATUS_NAMES and STATUS_SEVERITY are parallel, so "Blocked" at position 3 has severity 3 and
     * "Offline" has severity 2.
     */
    private static final String[] STATUS_NAMES = {
        null, "Running", "Offline", "Blocked", "Suspended", "Initialized"
    };

    private static final int[] STATUS_SEVERITY = {
        0, 1, 2, 3, 2, 2
    };

    private static final int DISPLAY_FIELDS[] = {
        INDEX_INDEX, SERVER_ID_INDEX, TYPE_INDEX, MODEL_INDEX, SERIAL_INDEX, FIRMWARE_INDEX, CAPACITY_INDEX,
        CHANNEL_UNIT_INDEX, STATUS_INDEX
    };

    private static final String STORAGE_TITLE = "Storage";

    private static final int DEFAULT_TIMEOUT = 90000;

    final static OidNode ROOT_DESCRIPTOR = new OidNode(HddsEs1Sys.defaultPollEntry, 4);

    final static OidNode ENTRY_DESCRIPTOR = new ChildMap(ROOT_DESCRIPTOR, 1);

    /**
     * Each entry maps column number n (1 to 9) to field index n, so the value for column 9 lands
     * in the status field.
     */
    final static OidNode ENTRY_DESCRIPTORS[] = {
        new OidEntry(ENTRY_DESCRIPTOR, 1, INDEX_INDEX),
                new OidEntry(ENTRY_DESCRIPTOR, 2, SERVER_ID_INDEX),
                new OidEntry(ENTRY_DESCRIPTOR, 3, TYPE_INDEX),
                new OidEntry(ENTRY_DESCRIPTOR, 4, MODEL_INDEX),
                new OidEntry(ENTRY_DESCRIPTOR, 5, SERIAL_INDEX),
                new OidEntry(ENTRY_DESCRIPTOR, 6, FIRMWARE_INDEX),
                new OidEntry(ENTRY_DESCRIPTOR, 7, CAPACITY_INDEX),
                new OidEntry(ENTRY_DESCRIPTOR, 8, CHANNEL_UNIT_INDEX),
                new OidEntry(ENTRY_DESCRIPTOR, 9, STATUS_INDEX)
    };
}
