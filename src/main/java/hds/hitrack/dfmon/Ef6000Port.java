/*
 * Models one port of a McData Ef6000 director as a DataStore record in which slot 0 holds the
 * parent Ef6000Sys address and slot 1 the port index. A port is either created from an index or
 * read back from a file; both paths run createFields and then initDisplay, and onAdded later links
 * the port into its parent. storeField routes SNMP values into slots through the primary or the
 * secondary attach table, chosen by getAttachIds from the caller's primarySecondary value.
 * getBytes2 and renderPage build an 11-slot report view that adds a computed Report Index at slot
 * 10. The getFieldText, getFieldInt and getFieldValue overrides answer that slot from the Index
 * field without storing anything.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Ef6000Port - a port on a McData Ef6000 director
 *
 */
final class Ef6000Port
    extends FibreSubObject
{
    //===========================================================================
    // Private Class Constants
    //=========================================================================

    private static final int PORT_ID_BASE = 28000;

    // field index constants: DO NOT REORDER!
    static final int FIELD_NONE = 0;
    /**
     * Each FIELD_ constant serves as both an OID sub-identifier and a target slot in the attach
     * tables below, so renumbering one changes which slot an incoming value lands in.
     */
    static final int FIELD_STATE = 1;
    static final int FIELD_OPER_STATUS = 2;
    static final int FIELD_ADMIN_STATUS = 3;
    static final int FIELD_CONNECTOR = 4;
    static final int FIELD_DISTANCE = 5;
    static final int FIELD_TYPE = 6;
    static final int FIELD_MEDIA = 7;
    static final int FIELD_SPEED = 8;

    // custom fields
    static final int FIELD_REPORT_INDEX = 9;

    /**
     * OBJ_ID_LAST (10) equals the length of fields, so buildReportFields copies every stored slot;
     * the report then adds slot 10, which makes FIELD_COUNT 11.
     */
    static final int OBJ_ID_LAST = FIELD_REPORT_INDEX + 1;

    static final int REPORT_INDEX_FIELD = OBJ_ID_LAST;
    static final int FIELD_COUNT = REPORT_INDEX_FIELD + 1;

    /**
     * Positions in the report array from buildReportFields: the computed Report Index at slot 10
     * comes first, then slots 2 to 8, then slot 9.
     */
    private static final short[] REPORT_FIELDS =
    {
        REPORT_INDEX_FIELD,

        FIELD_OPER_STATUS, FIELD_ADMIN_STATUS,
        FIELD_CONNECTOR, FIELD_DISTANCE,
        FIELD_TYPE, FIELD_MEDIA, FIELD_SPEED,

        FIELD_REPORT_INDEX
    };

    /**
     * Product key passed to buildRecord for the byte record and to layoutHtmlReport for the report
     * page.
     */
    private static final String PRODUCT_KEY = "E60P";

    // NOTE: bit-mask key values for the optional fields
    private static byte BIT_ONE        = 0x01;
    /**
     * Distance masks pair by position with DISTANCE_NAMES through DISTANCE_KEYS: 0x01 Unknown,
     * 0x10 Long, 0x20 Intermediate, 0x40 Short, 0x80 Very Long.
     */
    private static byte BIT_SIXTEEN    = 0x10;
    private static byte BIT_THIRTYTWO  = 0x20;
    private static byte BIT_SIXTYFOUR  = 0x40;
    private static byte BIT_HIGH       = (byte) 0x80; // very-long haul

    /**
     * Media masks pair by position with MEDIA_NAMES through MEDIA_KEYS: 0x01 Single Mode, 0x04
     * Multi-Mode 50, 0x08 Multi-Mode 62.5, 0x80 Copper.
     */
    private static byte BIT_ONE_B      = 0x01;
    private static byte BIT_FOUR       = 0x04;
    private static byte BIT_EIGHT      = 0x08;
    private static byte BIT_HIGH_B     = (byte) 0x80; // copper

    /**
     * Speed masks pair by position with SPEED_NAMES through SPEED_KEYS: 0x01 100M, 0x04 200M, 0x10
     * 400M, 0x40 1000.
     */
    private static byte BIT_ONE_C      = 0x01;
    private static byte BIT_FOUR_C     = 0x04;
    private static byte BIT_SIXTEEN_C  = 0x10;
    private static byte BIT_SIXTYFOUR_C= 0x40;

    // port-state enumeration
    static final String[] STATE_NAMES =
    {
        null,
        "Not Installed", "Available", "Blocked", "Unavailable",
        "Link Failure", "Link Fail LOL", "Internal Diagnostics",
        "External Loop", "Port Fail", "SR",
        "LR", "Inaccessible", "Inactive",
        "Unaddressable", "Degraded", "Disabled",
        "Invalid Attach", "Segmented"
    };

    // port operational-status enumeration
    static final String[] OPER_STATUS_NAMES =
    {
        null, "Online", "Offline", "Testing", "Faulty"
    };

    // port admin-status enumeration
    static final String[] ADMIN_STATUS_NAMES =
    {
        null, "Online", "Offline", "Testing"
    };

    // port connector-type enumeration
    static final String[] CONNECTOR_NAMES =
    {
        null, "Unknown", "lc", "mt-rj", "mu", "Internal"
    };


    // port type enumeration
    static final String[] TYPE_NAMES =
    {
        null, "Unknown", "Long Distance (LL-V)", "Longwave Laser (LL)",
        "Shortwave Laser OFC (SL)", "Shortwave Laser no-OFC (SN)",
        "Longwave Laser (LC)"
    };

    // port distance enumeration  (OPTIONAL-field)
    static final String[] DISTANCE_NAMES =
    {
        "Unknown", "Long", "Intermediate", "Short", "Very Long"
    };

    // port media-type enumeration (OPTIONAL-field)
    static final String[] MEDIA_NAMES =
    {
        "Single Mode", "Multi-Mode 50", "Multi-Mode 62.5", "Copper"
    };

    // port speed enumeration (OPTIONAL-field)
    static final String[] SPEED_NAMES =
    {
        "100M", "200M", "400M", "1000"
    };
    // port state names field widths
    static final int[] STATE_WIDTHS =
    {
        4, 4, 1, 4, 4,
        4, 4, 1, 1, 4,
        1, 1, 2, 2, 2,
        3, 2, 2, 4
    };
    // port operational-status enumeration  widths field
    static final int[] OPER_STATUS_WIDTHS =
    {
        4, 1, 4, 4, 3
    };
    // port admin-status enumeration widths field
    static final int[] ADMIN_STATUS_WIDTHS =
    {
        4, 1, 4, 4
    };



    // port distance key values
    private static final byte[] DISTANCE_KEYS =
    {
        BIT_ONE, BIT_SIXTEEN, BIT_THIRTYTWO, BIT_SIXTYFOUR, BIT_HIGH
    };

    // port media key values
    private static final byte[] MEDIA_KEYS =
    {
        BIT_ONE_B, BIT_FOUR, BIT_EIGHT, BIT_HIGH_B
    };

    // port speed key values
    private static final byte[] SPEED_KEYS =
    {
        BIT_ONE_C,  BIT_FOUR_C, BIT_SIXTEEN_C, BIT_SIXTYFOUR_C

    };


    //===========================================================================
    // Private Class Variables
    //=========================================================================

    // root object-identifier for the port objects
    static final OidNode PORT_OBJ_ID =
        new OidNode (
                Ef6000Sys.PORT_SLOT,
            1);

    /**
     * Secondary root under Ef6000Sys.FRU_SLOT, beside PORT_OBJ_ID under PORT_SLOT; getAttachId and
     * getAttachIds choose between the two trees.
     */
    static final OidNode PORT_SUB_OBJ_ID =
        new OidNode (
                Ef6000Sys.FRU_SLOT,
            1);

    // root object-identifier entries for the various port fields
    static final OidNode PORT_ATTACH_ID =
        new ChildMap (PORT_OBJ_ID, 1);

    /**
     * Entry node of the secondary tree. ATTACH_IDS_SECONDARY hangs off it with the same sub-ids
     * and target slots as the primary table, so both kinds of port fill the same slots.
     */
    static final OidNode PORT_SUB_ATTACH_ID =
        new ChildMap (PORT_SUB_OBJ_ID, 1);

    // list of object-identifiers for the single-object fields of a primary
    // EF6000 port
    static final OidNode[] ATTACH_IDS_PRIMARY =
    {
        new OidEntry (PORT_ATTACH_ID, FIELD_OPER_STATUS, FIELD_OPER_STATUS),
        new OidEntry (PORT_ATTACH_ID, FIELD_ADMIN_STATUS, FIELD_ADMIN_STATUS),
        new OidEntry (PORT_ATTACH_ID, FIELD_CONNECTOR, FIELD_CONNECTOR),
        new OidEntry (PORT_ATTACH_ID, FIELD_DISTANCE, FIELD_DISTANCE),

        new OidEntry (PORT_ATTACH_ID, FIELD_TYPE, FIELD_TYPE),
        new OidEntry (PORT_ATTACH_ID, FIELD_MEDIA, FIELD_MEDIA),
        new OidEntry (PORT_ATTACH_ID, FIELD_SPEED, FIELD_SPEED),
        new OidEntry (PORT_ATTACH_ID, FIELD_REPORT_INDEX, FIELD_REPORT_INDEX)
    };
    // list of object-identifiers for the single-object fields of a secondary
    // EF6000 port
    static final OidNode[] ATTACH_IDS_SECONDARY =
    {
        new OidEntry (PORT_SUB_ATTACH_ID, FIELD_OPER_STATUS, FIELD_OPER_STATUS),
        new OidEntry (PORT_SUB_ATTACH_ID, FIELD_ADMIN_STATUS, FIELD_ADMIN_STATUS),
        new OidEntry (PORT_SUB_ATTACH_ID, FIELD_CONNECTOR, FIELD_CONNECTOR),
        new OidEntry (PORT_SUB_ATTACH_ID, FIELD_DISTANCE, FIELD_DISTANCE),

        new OidEntry (PORT_SUB_ATTACH_ID, FIELD_TYPE, FIELD_TYPE),
        new OidEntry (PORT_SUB_ATTACH_ID, FIELD_MEDIA, FIELD_MEDIA),
        new OidEntry (PORT_SUB_ATTACH_ID, FIELD_SPEED, FIELD_SPEED),
        new OidEntry (PORT_SUB_ATTACH_ID, FIELD_REPORT_INDEX, FIELD_REPORT_INDEX)
    };


    //===========================================================================
    // Ef6000Port (constructor)
    //=========================================================================

    Ef6000Port (int portIndex, Ef6000Sys parent)
    {
        // The same character as in the read constructor, so created and re-read ports share one
        // record kind.
        super ('"');
        this.parent = parent;

        // While this lock is held, no other code that takes DataStore.lock runs between reserving
        // the address and writing the record there.
        synchronized (DataStore.lock)
        {
            // find address for this Ef6000Port
            this.address = DataStore.findSpace (this.flags);

            // create/initialize datafields
            createFields ();
            ((LongField) this.fields[0]).setValue (parent.getAddress ());
            ((IntField) this.fields[1]).setValue (portIndex);

            // write new record to data-store
            DataStore.writeRecord (this);

        } // synchronized

        // initialize other variables from field-values
        initDisplay ();

    } // Ef6000Port (constructor)


    //===========================================================================
    // Ef6000Port (DataStore.read-constructor)
    //=========================================================================

    Ef6000Port (RandomAccessFile raf)
        throws IOException
    {
        super ('"');

        // no parent system until after init-display
        this.parent = null;

        // create/initialize datafields
        createFields ();

        // read/initialize value-fields
        DataField.readAll (this.fields, raf);

        // initialize other variables from field-values
        initDisplay ();

    } // Ef6000Port (DataStore.read-constructor)


    //===========================================================================
    // initDisplay
    //=========================================================================

    private void initDisplay ()
    {
        // construct display name
        // NOTE: slot-index is zero-based
        this.name = new StringBuffer ()
            .append ("Port [")
            .append (this.fields[1].getMaxLength () - 1)
            .append (']')
            .toString ();
        // Goes through the overridden getFieldInt; slot 1 is not REPORT_INDEX_FIELD, so the
        // superclass value is returned unchanged.
        this.number = new Integer (getFieldInt (1));
        // FIELD_STATE (1) is the key onAdded passes to the parent's addSubObject.
        this.slot = FIELD_STATE;

    } // initDisplay


    //===========================================================================
    // createFields
    //=========================================================================

    private void createFields ()
    {
        // Ten slots, 0 to 9; this array must exist before readAll or setValue index into it, and
        // its length must stay equal to OBJ_ID_LAST.
        this.fields = new DataField [10];

        this.fields[0] = new LongField ("Parent EF600Sys Address");
        this.fields[1] = new IntField ("Index");

        // Slots 2 to 4 are enumerations whose width arrays match their name arrays in length: 19,
        // 5 and 4.
        this.fields[2] = new EnumField ("State",
                                        STATE_NAMES, STATE_WIDTHS);
        this.fields[3] = new EnumField ("Oper. Status",
                                        OPER_STATUS_NAMES,  OPER_STATUS_WIDTHS);

        this.fields[4] = new EnumField ("Admin. Status",
                                        ADMIN_STATUS_NAMES, ADMIN_STATUS_WIDTHS);
        // NOTE: byte-ordinal value field
        this.fields[5] = new FieldByte ("Connector Type");

        // The mask fields in slots 6, 8 and 9 each pair a key array with a name array of the same
        // length: 5, 4 and 4.
        this.fields[6] = new MaskField ("Distance",
                                        DISTANCE_KEYS, DISTANCE_NAMES);


        this.fields[7] = new EnumField ("Type", TYPE_NAMES);

        this.fields[8] = new MaskField ("Media", MEDIA_KEYS,
                                        MEDIA_NAMES);

        this.fields[9] = new MaskField ("Speed", SPEED_KEYS,
                                        SPEED_NAMES);


    } // createFields


    //===========================================================================
    // buildReportFields
    //=========================================================================

    private DataField[] buildReportFields ()
    {
        // construct XML-report fields
        DataField[] rep = new DataField [FIELD_COUNT];

        // Copies slots 0 to 9 as references, so the report view shares the port's live field
        // objects rather than copies of them.
        for (int i = 0; i < OBJ_ID_LAST; i++)
        {
            rep[i] = this.fields[i];
        }

        // add report-index (custom) field
        rep[REPORT_INDEX_FIELD] = new FieldByte ("Report Index");
        // Zero-based port index taken from slot 1. Values above 127 are shifted down by 256 so
        // that setInt gets a number in signed-byte range: for example 200 becomes -56, whose byte
        // pattern read unsigned is 200 again.
        int reportIndex = (int) rep[1].getMaxLength () - 1;
        if (reportIndex > 127)
        {
            ((FieldByte) rep[REPORT_INDEX_FIELD]).setInt (reportIndex - 256);
        }
        else
        {
            ((FieldByte) rep[REPORT_INDEX_FIELD]).setInt (reportIndex);
        }

        return rep;

    } // buildReportFields


    //===========================================================================
    // getFieldText - supplies the "Report Index" custom field
    //=========================================================================

    String getFieldText (int fieldIndex)
    {
        String retVal;

        // Slot 10 exists only in the report view, so its text is built from the computed integer
        // instead of from a stored field.
        if (fieldIndex == REPORT_INDEX_FIELD)
        {
            retVal = String.valueOf (getFieldInt (fieldIndex));
        }
        else
        {
            retVal = super.getFieldText (fieldIndex);
        }

        return retVal;

    } // getFieldText


    //===========================================================================
    // getFieldInt
    //=========================================================================

    int getFieldInt (int fieldIndex)
    {
        int retVal;

        if (fieldIndex == REPORT_INDEX_FIELD)
        {
            // Report Index is the Index value minus one, so an Index of 5 reports 4; nothing is
            // stored for slot 10.
            retVal = super.getFieldInt (1) - 1;
        }
        else
        {
            retVal = super.getFieldInt (fieldIndex);
        }

        return retVal;

    } // getFieldInt


    //===========================================================================
    // getFieldValue
    //=========================================================================

    FieldSnapshot getFieldValue (int fieldIndex)
    {
        FieldSnapshot retVal;

        if (fieldIndex == REPORT_INDEX_FIELD)
        {
            // Starts from the Index slot's snapshot and overwrites only its value with the Report
            // Index text.
            retVal = super.getFieldValue (1); // start with index field
            retVal.value = getFieldText (fieldIndex);

        }
        else
        {
            retVal = super.getFieldValue (fieldIndex);
        }

        return retVal;

    } // getFieldValue


    //===========================================================================
    // getAttachIds
    //=========================================================================

    static OidNode[] getAttachIds (int primarySecondary)
    {
        // 1 selects the secondary (FRU_SLOT) table and 2 the primary (PORT_SLOT) table; any other
        // value is logged with id 28611 and then falls through to the primary table.
        switch (primarySecondary)
        {
            case 1 :
                return ATTACH_IDS_SECONDARY;

            case 2 :
                return ATTACH_IDS_PRIMARY;

            default : // unexpected
                LogWriter.addEntry (PORT_ID_BASE + 611,
                                    "INVALID ProductMIB: " + primarySecondary);

        } // switch

        // NOTE: backup OID node
        return ATTACH_IDS_PRIMARY;

    } // getAttachIds




    //=========================================================================
    // getAttachId
    //=========================================================================

    static OidNode getAttachId (int primarySecondary)
    {
        // Same choice as getAttachIds, but it returns the entry node instead of the field table,
        // with the same fallback to the primary node.
        switch (primarySecondary)
        {
            case 1 :
                return Ef6000Port.PORT_SUB_ATTACH_ID;

            case 2 :
                return Ef6000Port.PORT_ATTACH_ID;

            default : // unexpected
                LogWriter.addEntry (PORT_ID_BASE + 611,
                                    "INVALID ProductMIB: " + primarySecondary);

        } // switch

        // NOTE: backup OID node
        return PORT_ATTACH_ID;

    } // getAttachId


    //===========================================================================
    // onAdded
    //=========================================================================

    void onAdded ()
    {
        // establish parent system-object
        this.parent = (Ef6000Sys) DataStore.getSpecific
            (this.fields[0].getMaxLength ());

        // tell parent system-object about this new port (sub-object)
        this.parent.addSubObject (this.slot, this);

    } // onAdded


    //===========================================================================
    // hasData - (true if any interesting field has data-value)
    //=========================================================================

    boolean hasData ()
    {
        // NOTE: assume trash-field if neither state nor type exists
        return (this.fields[2].getMaxLength () != 0 ||
                this.fields[7].getMaxLength () != 0);

    } // hasData


    //===========================================================================
    // getBytes2
    //=========================================================================

    byte[] getBytes2 ()
    {
        // A port with neither State nor Type set gets null, and no report record is built for it.
        byte[] retVal;

        // only return buffer if object has interesting data-field(s)
        if (hasData ())
        {
            // Builds the record under PRODUCT_KEY from the 11-slot report view, writing slots in
            // REPORT_FIELDS order.
            retVal = DataField.buildRecord (PRODUCT_KEY, buildReportFields (),
                                            REPORT_FIELDS);
        }
        else
        {
            retVal = null;
        }

        return retVal;

    } // getBytes2


    //===========================================================================
    // renderPage
    //=========================================================================

    static String renderPage (int subPage)
    {
        // create throwaway object
        Ef6000Port obj = null;
        try
        {
            // A throwaway instance read from a null file, used only for its field layout; if the
            // constructor throws, obj stays null and the page says so.
            obj = new Ef6000Port ((RandomAccessFile) null);

        } // try
        catch (Exception e)
        {
            // don't care about exceptions!
            obj = null;

        } // catch

        if (obj == null)
            return "<p>No Ef6000Port object!</p>\n";

        // Sub-page 0 shows the stored field layout, 1 the report layout from buildReportFields,
        // and anything else a "Bad Type" paragraph.
        switch (subPage)
        {
            case 0:
                return DataField.layoutHtmlDataStore (
                        obj.fields,
                        obj.getKey (),
                    "McData Ef6000 Port");

            case 1:
                return DataField.layoutHtmlReport (
                        obj.buildReportFields (),
                        REPORT_FIELDS,
                        PRODUCT_KEY,
                    "McData Ef6000 Port");

            default:
                return new StringBuffer ()
                    .append ("<p>Bad Type: ").append (subPage).append ("</p>\n")
                    .toString ();

        } // switch

    } // renderPage


    //===========================================================================
    // storeField
    //=========================================================================

    boolean storeField (int[] oid,
                        String value,
                        int primarySecondary)
    {
        // The line below zeroes the last element of the caller's own array before the lookup. The
        // lookup table comes from getAttachIds, so an unexpected primarySecondary value searches
        // the primary table.
        boolean reportReady = false;

        // remove instance (last) node
        oid[oid.length - 1] = 0;

        // find index of field
        int index = OidNode.indexOf (oid, getAttachIds (primarySecondary));

        // A negative index means no attach entry matched, and nothing is stored.
        if (index >= 0)
        {
            // found field, store new value
            this.modified = true;
            this.fields[index].setValue (value);

            // ready-for-report once the speed field was just populated
            reportReady = (index == 9);

        }
        else if (Config.hasFlag (64))
        {
            // Logged only when configuration flag 64 is set, with id 28612; the OID shown already
            // has its last element zeroed.
            LogWriter.addEntry (PORT_ID_BASE + 612,
                                "Ef6000Port: ILLEGAL ObjId: " + SnmpOid.formatOid (oid));

        } // else

        // True only when this call stored slot 9.
        return reportReady;

    } // store


    //===========================================================================
    // toString
    //=========================================================================

    public String toString ()
    {
        // Prints the same zero-based index that initDisplay uses for the display name.
        return new StringBuffer ()
            .append ("EF6000 PORT Index[")
            .append (this.fields[1].getMaxLength () - 1)
            .append (']')
            .toString ();

    } // toString


} // Ef6000Port
