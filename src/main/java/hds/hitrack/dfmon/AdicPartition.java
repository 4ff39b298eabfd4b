/*
 * Represents one partition under an AdicSys parent as a fixed array of sixteen typed fields that
 * is stored in DataStore, exported as XML and updated from SNMP values. A new partition is
 * allocated and written under DataStore.lock with its parent's address and its index. One read
 * back from a file starts with no parent until onAdded looks the parent up by the stored address
 * and registers with it. initFields must run before any field is touched, and initDerived must run
 * after the index and name fields hold values, because it caches the number and the display name.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class AdicPartition extends FibreSubObject
{
    /**
     * Base for log codes; the illegal-index message in storeField is logged as 90000 + 612 =
     * 90612.
     */
    private static final int LOG_BASE = 90000;

    /**
     * Each FIELD_ constant is a slot in the fields array built by initFields; FIELD_COUNT must
     * stay one past the highest slot so the array holds every field.
     */
    static final int FIELD_PARENT_ADDRESS            = 0;
    static final int FIELD_INDEX                     = 1;
    static final int FIELD_NAME                      = 2;
    static final int FIELD_SERIAL_NR                 = 3;
    static final int FIELD_MODEL                     = 4;
    static final int FIELD_ASSIGNED_LUN              = 5;
    static final int FIELD_MEDIA_DOMAIN              = 6;
    static final int FIELD_SUPPORTED_MEDIA           = 7;
    static final int FIELD_STATUS                    = 8;
    static final int FIELD_SLOT_COUNT                = 9;
    static final int FIELD_IMPORT_EXPORT_COUNT       = 10;
    static final int FIELD_DRIVE_COUNT               = 11;
    static final int FIELD_NEXT_STORAGE              = 12;
    static final int FIELD_NEXT_IMPORT_EXPORT        = 13;
    static final int FIELD_NEXT_DRIVE                = 14;
    static final int FIELD_NEXT_CHANGER              = 15;

    static final int FIELD_COUNT                     = 16;

    /**
     * Fields exported by toXml and layoutXmlReport, in output order; FIELD_PARENT_ADDRESS is left
     * out, so the internal DataStore address never appears in the XML.
     */
    private static final int ALL_FIELDS[] =
                            {
                             FIELD_INDEX,
                             FIELD_NAME,
                             FIELD_SERIAL_NR,
                             FIELD_MODEL,
                             FIELD_ASSIGNED_LUN,
                             FIELD_MEDIA_DOMAIN,
                             FIELD_SUPPORTED_MEDIA,
                             FIELD_STATUS,
                             FIELD_SLOT_COUNT,
                             FIELD_IMPORT_EXPORT_COUNT,
                             FIELD_DRIVE_COUNT,
                             FIELD_NEXT_STORAGE,
                             FIELD_NEXT_IMPORT_EXPORT,
                             FIELD_NEXT_DRIVE,
                             FIELD_NEXT_CHANGER };

    private static final String TAG_NAME = "Partition";

    // ==================== MIB ===================

    static final OidNode ROOT_TYPE = new OidNode(AdicSys.DRIVE_TABLE_OID , 2);

    static final OidNode PARTITION_TYPE = new ChildMap(ROOT_TYPE,1);

    /**
     * storeField uses the value OidNode.indexOf returns for this array directly as a slot in
     * fields.
     */
    static final OidNode FIELD_TYPES[] =
    {
        new OidEntry(PARTITION_TYPE,2,2),
        new OidEntry(PARTITION_TYPE,3,3),
        new OidEntry(PARTITION_TYPE,4,4),
        new OidEntry(PARTITION_TYPE,5,5),
        new OidEntry(PARTITION_TYPE,6,6),
        new OidEntry(PARTITION_TYPE,7,7),
        new OidEntry(PARTITION_TYPE,8,8),
        new OidEntry(PARTITION_TYPE,9,9),
        new OidEntry(PARTITION_TYPE,10,10),
        new OidEntry(PARTITION_TYPE,11,11),
        new OidEntry(PARTITION_TYPE,12,12),
        new OidEntry(PARTITION_TYPE,13,13),
        new OidEntry(PARTITION_TYPE,14,14),
        new OidEntry(PARTITION_TYPE,15,15)
    };

    /**
     * Creates and stores a new partition; writeRecord comes last so the record is written only
     * after the address, the empty fields, the parent address and the index are all in place.
     */
    AdicPartition(int number, AdicSys parent)
    {
        super('\u0082');

        this.parent = parent;

        synchronized (DataStore.lock)
        {
            // The address must be assigned before writeRecord(this) is called.
            address = DataStore.findSpace(flags);

            initFields();

            ((LongField)fields[FIELD_PARENT_ADDRESS]).setValue(parent.getAddress());
            ((IntField)fields[FIELD_INDEX]).setValue(number);

            DataStore.writeRecord(this);
        }

        initDerived();
    }

    /**
     * AdicPartition() - construct empty object, then read in data.
     *
     * @param inFile
     */
    AdicPartition(RandomAccessFile inFile) throws IOException
    {
        super('\u0082');

        // The parent stays null until onAdded resolves it from the stored parent address;
        // FibreSubObject.delete refuses to run while parent is null.
        parent = null;
        initFields();

        // initFields runs first so that readAll has typed field objects to fill.
        DataField.readAll(fields,inFile);
        initDerived();
    }

    /**
     * Caches the index as number and the toString text as name, which writeTo passes to
     * addFieldLines; slot is fixed at 1, so every partition is added to and removed from its
     * parent in slot 1.
     */
    private void initDerived()
    {
        number =  new Integer(getFieldInt(FIELD_INDEX));
        name = toString();
        slot = 1;
    }

    private void initFields()
    {
        fields = new DataField[FIELD_COUNT];
        fields[ FIELD_PARENT_ADDRESS  ] = new LongField("Parent DataStore Address");
        fields[ FIELD_INDEX    ] = new IntField("Index");
        fields[ FIELD_NAME             ] = new InputField("Name",20);
        fields[ FIELD_SERIAL_NR        ] = new InputField("Serial Nr",20);
        fields[ FIELD_MODEL            ] = new InputField("Model",20);
        fields[ FIELD_ASSIGNED_LUN     ] = new IntField("Assigned LUN");
        fields[ FIELD_MEDIA_DOMAIN	   ] = new InputField("Media Domain",20);
        fields[ FIELD_SUPPORTED_MEDIA  ] = new InputField("Supported Media",40);
        fields[ FIELD_STATUS           ] = new EnumField("Status", AdicSys.DRIVE_STATE_TEXTS, AdicSys.DRIVE_STATE_MAP);
        fields[ FIELD_SLOT_COUNT  ] = new IntField("Slot Count");
        fields[ FIELD_IMPORT_EXPORT_COUNT     ] = new IntField("Import Export Count ");
        fields[ FIELD_DRIVE_COUNT ] = new IntField("Drive Count");
        fields[ FIELD_NEXT_STORAGE   ] = new IntField("Next Storage");
        fields[ FIELD_NEXT_IMPORT_EXPORT  ] = new IntField("Next ImportExort");
        fields[ FIELD_NEXT_DRIVE   ] = new IntField("Next Drive");
        fields[ FIELD_NEXT_CHANGER   ] = new IntField("Next Changer");
    }

    /**
     * Unlike the base version, this first looks the parent up in DataStore by the parent-address
     * field value (read through getMaxLength, as getFieldInt also does), casts it to AdicSys, and
     * only then registers in the slot.
     */
    void onAdded()
    {
        parent = (AdicSys) DataStore.getSpecific(fields[FIELD_PARENT_ADDRESS].getMaxLength());
        parent.addSubObject(slot, this);
    }

    /**
     * Emits a Partition element with one child per ALL_FIELDS entry, each tag line ending in CRLF;
     * 1000 is only the buffer's starting capacity.
     */
    String toXml()
    {
        StringBuffer buf = new StringBuffer(1000);
        buf.append("<" + TAG_NAME + ">" + "\r\n");

        for (int j = 0; j < ALL_FIELDS.length; j++)
            buf.append(NetUtil.toXml(fields[ALL_FIELDS[j]]));

        buf.append("</" + TAG_NAME + ">" + "\r\n");

        return buf.toString();
    }

    byte[] getBytes2()
    {
        return null;
    }

    /**
     * describe() - describe the fields as an HTML table (0) or an XML layout (1).
     *
     * @param mibType
     *
     * @return
     */
    static String describe(int mibType)
    {
        AdicPartition temp;

        // Builds a throwaway object just to read its field layout; passing null works only if
        // DataField.readAll reads nothing, otherwise the exception leaves temp null.
        try {temp = new AdicPartition(null);}
        catch (Exception e) {temp = null;}
        if (temp == null) return  ("<p>No " + "AdicPartition" + " object!</p>\n");

        // Mode 0 gives the HTML DataStore layout, mode 1 the XML report layout with Partition
        // entries inside a PartitionList, and any other value an error paragraph.
        switch (mibType)
        {
            case 0:
                    return DataField.layoutHtmlDataStore(temp.fields, temp.getKey(),"Adic " + TAG_NAME);
            case 1:
                    return DataField.layoutXmlReport(temp.fields, ALL_FIELDS,
                        TAG_NAME, TAG_NAME + "List");
            default:
                    return ("<p>Bad Type: " + mibType + "</p>\n");
        }
    }

    /**
     * Zeroes the last element of the caller's OID array, so the change is visible to the caller,
     * then finds the matching field, sets it from text and marks the object modified for
     * consumeModified. It returns true only when the matched slot is FIELD_NEXT_CHANGER. With no
     * match it logs (only when config flag 64 is set) and returns false without touching any
     * field.
     */
    boolean storeField(int oid[],String text) {
        boolean restart;

        oid[oid.length - 1] = 0;
        int fieldNr = OidNode.indexOf(oid,FIELD_TYPES);
        if (fieldNr >= 0)
        {
            modified = true;
            
            fields[fieldNr].setValue(text);
            restart = (fieldNr == FIELD_NEXT_CHANGER);
            return restart;
        }
        else
        {
            if (Config.hasFlag(64)) LogWriter.addEntry(LOG_BASE+612,
                    "AdicPartition.store() ILLEGAL INDEX: " + fieldNr);
            return false;
        }
    }

    /**
     * initDerived uses this text as name, so it is only valid once the index and name fields
     * exist.
     */
    public String toString()
    {
        return "Adic Partition [" + fields[FIELD_INDEX] + "] " + fields[FIELD_NAME];
    }

}
