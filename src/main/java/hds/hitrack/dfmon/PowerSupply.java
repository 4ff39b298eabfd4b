/*
 * Models one power supply inside a McData/Nishan switch as a DataStore record with four slots:
 * index, parent address, status and part number. The creating constructor takes the parent's
 * address directly and resolves the McdNishanSys parent at its end. The read constructor leaves
 * the parent for onAdded, which registers the power supply under slot 2. storeField maps SNMP
 * entries onto slots through PS_FIELD_OBJ_IDS. toXml and renderPage expose only slots 0, 2 and 3.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PowerSupply - represents a installed power-supply within a McData/Nishan
 *               switch
 *
 */

final class PowerSupply
    extends FibreSubObject
{

    //===========================================================================
    // Private Class Constants
    //=========================================================================

    private static final int PS_ID_BASE = 52000;

    /**
     * Here the index is in slot 0 and the parent address in slot 1, the reverse of the port and
     * FRU records.
     */
    static final int FIELD_INDEX = 0;
    static final int FIELD_PARENT = 1;

    static final int FIELD_STATUS = 2;
    static final int FIELD_PART_NUMBER = 3;

    /**
     * Equals the length of the fields array built in createFields.
     */
    static final int FIELD_COUNT = 4;

    // status enumeration
    private static final String[] STATUS_NAMES =
    {
        null,
        "Unknown",
        "Empty",
        "Up",

        "Down"
    };

    /**
     * One width for each STATUS_NAMES position; both arrays have length 5.
     */
    private static final int[] STATUS_WIDTHS =
    {
        2,
        4,
        2,

        1,
        3
    };

    // report fields
    private static final int[] REPORT_FIELDS =
    {
        FIELD_INDEX,

        FIELD_STATUS, FIELD_PART_NUMBER
    };

    /**
     * Element name used by toXml; the renderPage report layout passes "Ps" instead.
     */
    private static final String XML_TAG = "PS";


    //===========================================================================
    // Private Class Variables
    //=========================================================================

    // root object-identifier for the PowerSupply (PS) objects
    static final OidNode PS_OBJ_ID =
        new OidNode (
                McdNishanSys.PS_NODE,
            1);

    /**
     * Entry node under PS_OBJ_ID from which both OidEntry items hang.
     */
    static final OidNode PS_SUB_OBJ_ID =
        new ChildMap (PS_OBJ_ID, 1);

    /**
     * Only sub-ids 2 and 4 are mapped, to Status and Part Number; any other sub-id reaches the
     * else branch of storeField.
     */
    private static final OidNode[] PS_FIELD_OBJ_IDS =
    {
        // power-supply entry objects
        new OidEntry (PS_SUB_OBJ_ID, 2, FIELD_STATUS),

        new OidEntry (PS_SUB_OBJ_ID, 4, FIELD_PART_NUMBER)

    };


    //===========================================================================
    // PowerSupply (Constructor)
    //=========================================================================

    PowerSupply (int index, long parentAddress)
    {
        super ('\u0093');

        // While this lock is held, no other code that takes DataStore.lock runs between reserving
        // the address and writing the record there.
        synchronized (DataStore.lock)
        {
            // find address for this PowerSupply
            this.address = DataStore.findSpace (this.flags);

            // create/initialize datafields
            createFields ();
            ((LongField) this.fields[FIELD_PARENT]).setValue (parentAddress);
            ((IntField) this.fields[FIELD_INDEX]).setValue (index);

            // write new record to data-store
            DataStore.writeRecord (this);

        } // synchronized

        // initialize other variables from field-values
        initDisplay ();

        // establish parent system-object
        this.parent = (McdNishanSys) DataStore.getSpecific (
                this.fields[FIELD_PARENT].getMaxLength ());

    } // Constructor


    //===========================================================================
    // PowerSupply (DataStore.read constructor)
    //=========================================================================

    PowerSupply (RandomAccessFile raf)
        throws IOException
    {
        super ('\u0093');

        // create/initialize datafields
        createFields ();

        // read value fields from data-store
        DataField.readAll (this.fields, raf);

        // initialize other variables from field-values
        initDisplay ();

    } // Constructor


    //===========================================================================
    // initDisplay
    //=========================================================================

    private void initDisplay ()
    {
        // construct display name
        this.name = toString ();
        // number is the Index field's value object, read after readAll or setValue has filled it.
        this.number = ((IntField) this.fields[FIELD_INDEX]).getValueObject ();
        // Matches the literal 2 that onAdded passes to addSubObject.
        this.slot = FIELD_STATUS;

    } // initDisplay


    //===========================================================================
    // createFields
    //=========================================================================

    private void createFields ()
    {
        this.fields = new DataField [4];

        IntField psF;

        psF = new IntField ("Index");
        psF.setOffset (-1);

        this.fields[FIELD_INDEX] = psF;
        this.fields[FIELD_PARENT] = new LongField ("Parent");

        this.fields[FIELD_STATUS] = new EnumField ("Status", STATUS_NAMES,
                                                   STATUS_WIDTHS);

        this.fields[FIELD_PART_NUMBER] = new InputField ("Part Number", 24);

    } // createFields


    //===========================================================================
    // onAdded
    //=========================================================================

    void onAdded ()
    {
        // establish parent system-object
        this.parent = (McdNishanSys) DataStore.getSpecific (
                this.fields[FIELD_PARENT].getMaxLength ());

        // tell parent system-object about this new power-supply
        this.parent.addSubObject (2, this);

    } // onAdded


    //===========================================================================
    // toXml
    //=========================================================================

    String toXml ()
    {
        StringBuffer buff = new StringBuffer (1000);

        buff.append ('<').append (XML_TAG).append (">\r\n");
        // Writes slots 0, 2 and 3 in REPORT_FIELDS order, leaving out the parent address in slot
        // 1.
        for (int j = 0; j < REPORT_FIELDS.length; j++)
        {
            buff.append (NetUtil.toXml (this.fields[REPORT_FIELDS[j]]));

        } // for
        buff.append ("</").append (XML_TAG).append (">\r\n");

        return buff.toString ();

    } // toXml


    //===========================================================================
    // getBytes2
    //=========================================================================

    byte[] getBytes2 ()
    {
        return null;

    } // getBytes2


    //===========================================================================
    // renderPage
    //=========================================================================

    static String renderPage (int subPage)
    {
        // create throwaway object
        PowerSupply obj = null;
        try
        {
            // A throwaway instance read from a null file, used only for its field layout; if the
            // constructor throws, obj stays null.
            obj = new PowerSupply ((RandomAccessFile) null);

        } // try
        catch (Exception e)
        {
            // don't care about exceptions
            obj = null;

        } // catch

        if (obj == null)
            return "<p>No McData/Nishan PS (McdNishanPs) object!</p>\n";

        switch (subPage)
        {
            case 0:
                return DataField.layoutHtmlDataStore (
                        obj.fields,
                        obj.getKey (),
                    "McData/Nishan PS");

            case 1:
                // XML layout with a "Ps" element under a "Report" root, using the same slot list
                // as toXml.
                return DataField.layoutXmlReport (obj.fields,
                                                  REPORT_FIELDS, "Ps", "Report");

            default:
                return new StringBuffer ()
                    .append ("<p>Bad Type: ").append (subPage).append ("</p>\n")
                    .toString ();

        } // switch

    } // renderPage


    //===========================================================================
    // store
    //=========================================================================

    boolean storeField (int[] oid,
                        String value,
                        int[] oidCopy)
    {
        // Unlike the port and FRU versions, the oid array is not zeroed here; it is passed with
        // oidCopy to the three-argument indexOf.
        boolean lastField;

        // find index of field
        int index = OidNode.indexOf (oid, PS_FIELD_OBJ_IDS, oidCopy);

        if (index >= 0)
        {
            // found field, store new value
            this.modified = true;
            this.fields[index].setValue (value);
            // This flag is true only when the stored field is the one the last entry of
            // PS_FIELD_OBJ_IDS points to.
            lastField = (index == PS_FIELD_OBJ_IDS[PS_FIELD_OBJ_IDS.length - 1].getIndex ());

        } // if
        else // unknown (either junk or future / not-implemented fields)
        {
            // An unmatched sub-id stores nothing and, unlike the other storeField methods, is
            // never logged.
            lastField = false;

        } // else

        return lastField;

    } // store


    //===========================================================================
    // toString
    //=========================================================================

    public String toString ()
    {
        // Text is "PS [" followed by the Index slot's text and "]"; initDisplay reuses it as the
        // display name.
        return new StringBuffer ()
            .append ("PS [")
            .append (this.fields[FIELD_INDEX])
            .append ("]").toString ();

    } // toString


} // PowerSupply
