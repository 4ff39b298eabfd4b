package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Class representing a Storage item of an Archivas Node.
 * <p>Instances of this object are Children of an ArchivasSys object.
 */
final class ArchivasStorage extends FibreSubObject {

    private static final int TIMEOUT = 90000;

    static final int PARENT_ADDRESS = 0;
    static final int INDEX = 1;
    static final int NODE_NUMBER = 2;
    static final int STORAGE_TYPE = 3;

    static final int MODEL = 4;
    static final int VENDOR = 5;
    static final int FIRMWARE = 6;
    static final int USAGE = 7;
    static final int AVAILABILITY = 8;
    static final int CAPACITY = 9;
    static final int CHANNEL_UNIT = 10;
    static final int STATUS = 11;

    /**
     * Must equal the number of field constants above, since createFields allocates the array with
     * this size and fills every slot from 0 to 11.
     */
    static final int FIELD_COUNT = 12; // number of fields

    // used for rendering the Edit dialog box
    static final String[] storageTypeNames = {
        null, "IDE-ATA", "SCSI", "Loop" };

    // used for rendering the Edit dialog box
    static final String[] statusNames = {
        "Unavailable", "Broken", "Suspended", "Initialized", "Available" };

    /**
     * One level per entry of statusNames, by position: "Unavailable" maps to 4 and "Available" to
     * 1, so both arrays must stay the same length and order.
     */
    private static final int[] statusLevels =
        { 4, 3, 2, 2, 1 };

    /**
     * Fields written by toXml and the XML report, in this order; PARENT_ADDRESS is left out
     * because it is an internal data store reference.
     */
    private static final int[] fieldIndexes = { INDEX, NODE_NUMBER, STORAGE_TYPE, MODEL, VENDOR, FIRMWARE,
                                                USAGE, AVAILABILITY, CAPACITY, CHANNEL_UNIT, STATUS };
    private static final String typeName = "Storage";

    //  OIDs  begin here
    static final OidNode rootType = new OidNode(ArchivasSys.archivasRoot, 7);
    static final OidNode storageType = new ChildMap(rootType, 1);

    /**
     * OidNode.indexOf returns the matched entry's column, which store() uses directly as the
     * field index: sub-identifier n fills field n.
     */
    static final OidNode[] fieldTypes = {
            new OidEntry(storageType, 2, 2),
            new OidEntry(storageType, 3, 3),
            new OidEntry(storageType, 4, 4),
            new OidEntry(storageType, 5, 5),
            new OidEntry(storageType, 6, 6),
            new OidEntry(storageType, 7, 7),
            new OidEntry(storageType, 8, 8),
            new OidEntry(storageType, 9, 9),
            new OidEntry(storageType, 10, 10),
            new OidEntry(storageType, 11, 11),
    };

    /**
     * Constructor to create a new Storage record for
     * an Archivas Storage.  The new record is added to the
     * data store and refers to the indicated Archivas Sys.
     * @param slot value for the Index field
     * @param arch parent for new Storage
     */
    ArchivasStorage(int slot, ArchivasSys arch) {
        super('\u00a2');
        parent = arch;

        // create and add the new record to the data store.
        synchronized(DataStore.lock) {
            // The space is reserved before the fields exist, so recordLength must already be known
            // at this point.
            address = DataStore.findSpace(flags);
            createFields();

            ((LongField)fields[PARENT_ADDRESS]).setValue(parent.getAddress());
            ((IntField)fields[INDEX]).setValue(slot);

            // Written while DataStore.lock is still held, so no other record can be given the
            // space reserved above before this one fills it.
            DataStore.writeRecord(this);
        }
        initDisplay();
    }

    /**
     * Constructor to create an Archivas Storage object from data
     * in the given RandomAccessFile.
     */
    ArchivasStorage(RandomAccessFile f) throws IOException {
        super('\u00a2');
        // The parent is resolved later in onAdded, from the stored parent address.
        parent = null;
        createFields();
        // Reading into the array created just above means the field order in createFields must
        // match the order of the stored record.
        DataField.readAll(fields, f);
        initDisplay();
    }

    private void initDisplay() {
        // The index must already be set, from the constructor or the file, because number and name
        // are both derived from it.
        number = new Integer(getFieldInt(INDEX));
        name = toString();
        slot = 1;
    }

    /**
     * Initialize the fields
     */
    private void createFields()
    {
        fields = new DataField[FIELD_COUNT];
        fields[PARENT_ADDRESS] = new LongField("Parent DataStore Address");
        fields[INDEX] = new IntField("Index");
        fields[NODE_NUMBER] = new IntField("Node Number");
        fields[STORAGE_TYPE] = new EnumField("Storage Type", storageTypeNames);
        fields[MODEL] = new InputField("Model", 30);
        fields[VENDOR] = new InputField("Vendor", 30);
        fields[FIRMWARE] = new InputField("Firmware", 30);
        fields[USAGE] = new LongField("Usage");
        fields[AVAILABILITY] = new LongField("Availability");
        fields[CAPACITY] = new LongField("Capacity");
        fields[CHANNEL_UNIT] = new InputField("Channel Unit", 30);
        fields[STATUS] = new EnumField("Status", statusNames, statusLevels);
    }

    /**
     * Fixup child by attaching to parent
     */
    void onAdded() {
        // Resolves the parent from the stored address field; this runs after loading from a file,
        // which leaves parent null.
        parent = (ArchivasSys)DataStore.getSpecific(fields[PARENT_ADDRESS].getMaxLength());
        parent.addSubObject(slot, this);
    }

    /**
     * Convert the Storage information to an XML string
     */
    String toXml() {
        StringBuffer buf = new StringBuffer(1000);
        buf.append("<Storage>\r\n");
        for (int i = 0; i < fieldIndexes.length; i++) {
            buf.append(NetUtil.toXml(fields[fieldIndexes[i]]));
        }
        buf.append("</Storage>\r\n");
        return buf.toString();
    }

    /**
     * Not used - always returns null.
     */
    byte[] getBytes2() { return null; }

    /**
     * Render the archivas storage fields in the requested format.
     *
     * @param type 0 for HTML, 1 for XML
     */
    static String render(int type) {
        ArchivasStorage obj = null;
        try {
            // A null file is passed only to get an instance with its field layout; any exception
            // raised by doing so leads to the fallback message below.
            obj = new ArchivasStorage(null);
        }
        catch (Exception ex) {
            // do nothing
        }
        if (obj == null)
            return "<p>No ArchivasStorage object!</p>\n";

        switch (type) {
            case 0 :
                return DataField.layoutHtmlDataStore(obj.fields, obj.getKey(), "Archivas Storage");
            case 1 :
                return DataField.layoutXmlReport(obj.fields, fieldIndexes, "Storage", "StorageList");
            default :
                StringBuffer empty = new StringBuffer();
                empty.append("<p>Bad Type: ");
                empty.append(type);
                empty.append("</p>\n");
                return empty.toString();
        }
    }

    /**
     * Method called to alter a Storage field. Modifies the indicated field
     * with the new value.
     *
     * @param   adr is the fully qualified OID
     * @param  value is the new value for the OID
     * @return true if the status field was changed
     */
    boolean store(int[] adr, String value) {
        // This changes the caller's array in place: the final OID component is set to 0 so that it
        // matches the entries in fieldTypes.
        adr[adr.length - 1] = 0; // remove last digit from OID
        int item = OidNode.indexOf(adr, fieldTypes);
        if (item >= 0) {
            modified = true;
            fields[item].setValue(value);
            // Only a change to STATUS reports true; every other field is stored and marked
            // modified without reporting it.
            return item == STATUS;
        }
        if (Config.hasFlag(64))
            LogWriter.addEntry(90612,
                "ArchivasStorage.store() ILLEGAL INDEX: " + item);
        return false;
    }

    /**
     * Return brief descriptive string
     */
    public String toString() {
        // fields[1] is the INDEX field.
        return "Archivas Storage [" + fields[1] + "] " + fields[NODE_NUMBER];
    }
}
