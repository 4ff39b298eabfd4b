/*
 * Models one field-replaceable unit of a Brocade switch as a record in the shared DataStore. The
 * record is tied to its parent BrocadeSys by the parent's store address, which is held in field
 * slot 0. A unit is either created from a position or rebuilt from a file record, and both paths
 * run createFields and then initDisplay. SNMP values arrive through storeField, which maps each
 * OID onto a field slot through FIELD_OBJ_IDS. onAdded later resolves the parent and registers the
 * unit with it under slot 2, while toXml and renderPage lay the same fields out as XML or HTML.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * BrocadeFru - a field replaceable unit (card/module/power-supply/etc)
 *              installed onto a brocade switch/director
 *
 */
final class BrocadeFru
    extends FibreSubObject
{
    //===========================================================================
    // Private Class Constants
    //=========================================================================

    private static final int BROCADE_FRU_ID_BASE = 40000;

    // Valid FRU Types
    static final int TYPE_NONE = 0;
    /**
     * The type codes match positions in CLASS_NAMES, so TYPE_CHASSIS (3) reads "Chassis" and
     * TYPE_NONE (0) lands on the null entry.
     */
    static final int TYPE_OTHER = 1;
    static final int TYPE_UNKNOWN = 2;
    static final int TYPE_CHASSIS = 3;
    static final int TYPE_CP = 4;
    static final int TYPE_OTHER_CP = 5;
    static final int TYPE_SWITCHBLADE = 6;
    static final int TYPE_WWN = 7;
    static final int TYPE_POWER_SUPPLY = 8;
    static final int TYPE_FAN = 9;

    /**
     * Name table for the Class field, indexed by its value, with null at position 0 and one name
     * for each TYPE_ code from 1 to 9.
     */
    private static final String[] CLASS_NAMES =
    {
        null, "Other", "Unknown", "Chassis", "CP", "Other-CP",
        "Switchblade", "WWN", "Power Supply", "Fan"
    };

    /**
     * Name table for the Status field, with null at 0; STATUS_WIDTHS holds one width for each of
     * these six positions, in the same order.
     */
    private static final String[] STATUS_NAMES =
    {
        null, "Other", "Unknown", "On", "Off", "Faulty"
    };

    /**
     * Keep the same length as STATUS_NAMES (six), since both arrays go into the same EnumField.
     */
    private static final int[] STATUS_WIDTHS =
    {
        4, 2, 2, 1, 1, 3
    };

    // fields written to the XML report
    private static final int[] INDEX_FIELDS =
    {
        1, 2, 3, 4,
                    5, 6, 7,
        8
    };

    /**
     * Element name wrapped around each unit by toXml and passed to layoutXmlReport for the report
     * page.
     */
    private static final String XML_TAG = "Fru";


    //===========================================================================
    // Private Class Variables
    //=========================================================================

    static final OidNode ROOT_OBJ_ID =
        new OidNode (
                BrocadeSys.OID_FRU,
            5);

    /**
     * Entry node one level under ROOT_OBJ_ID, and every OidEntry in FIELD_OBJ_IDS hangs off it;
     * their third arguments, 2 through 8, match the fields slots from Class to Revision Code, and
     * storeField relies on that pairing.
     */
    static final OidNode FRU_OBJ_ID =
        new ChildMap (ROOT_OBJ_ID, 1);


    // list of object-identifiers for the fields of an BrocadeFru
    static final OidNode[] FIELD_OBJ_IDS =
    {
        // fru Entry objects
        new OidEntry (FRU_OBJ_ID, 1, 2),
        new OidEntry (FRU_OBJ_ID, 2, 3),
        new OidEntry (FRU_OBJ_ID, 3, 4),
        new OidEntry (FRU_OBJ_ID, 4, 5),
        new OidEntry (FRU_OBJ_ID, 5, 6),
        new OidEntry (FRU_OBJ_ID, 6, 7),
        new OidEntry (FRU_OBJ_ID, 7, 8)

    };


    //===========================================================================
    // BrocadeFru (constructor)
    //=========================================================================

    BrocadeFru (
                int position,
        BrocadeSys parent)
    {
        // The same character goes to the superclass in both constructors, so records created here
        // and records read back are of one kind.
        super ('3');

        // update parent
        this.parent = parent;

        // While this lock is held, no other code that takes DataStore.lock runs between reserving
        // the address with findSpace and writing the record to that address.
        synchronized (DataStore.lock)
        {
            // find address for this BrocadeFru
            this.address = DataStore.findSpace (this.flags);

            // create/initialize datafields
            createFields ();
            ((LongField) this.fields[0]).setValue (parent.getAddress ());
            ((IntField) this.fields[1]).setValue (position);

            // write new record to data-store
            DataStore.writeRecord (this);

        } // synchronized

        // initialize other variables from field-values
        initDisplay ();

    } // Constructor


    //===========================================================================
    // BrocadeFru (DataStore.read constructor)
    //=========================================================================

    BrocadeFru (RandomAccessFile raf)
        throws IOException
    {
        // The parent stays null on this path until onAdded looks it up from slot 0.
        super ('3');

        // no parent system until after init-display
        this.parent = null;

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
        // access index value
        this.number = new Integer (getFieldInt (1));

        // construct display name
        if (this.name == null || this.name.length () < 1)
        {
            // Fallback display name built from the text of the Index slot, used only when no name
            // is set yet.
            this.name = new StringBuffer ()
                .append ("FRU [")
                .append (this.fields[1]).append (']')
                .toString ();

        } // if

        // Key under which onAdded registers this unit with its parent through addSubObject.
        this.slot = 2;

    } // initDisplay


    //===========================================================================
    // createFields
    //=========================================================================

    private void createFields ()
    {
        // Nine slots: 0 parent address, 1 index, 2 to 8 the SNMP-filled values; this array must
        // exist before readAll or any setValue, since both index into it.
        this.fields = new DataField [9];

        this.fields[0] = new LongField ("Parent DataStore Address");
        this.fields[1] = new IntField ("Index");

        this.fields[2] = new EnumField ("Class", CLASS_NAMES);
        this.fields[3] = new EnumField ("Status",
                                        STATUS_NAMES, STATUS_WIDTHS);

        this.fields[4] = new IntField ("Object Num");

        this.fields[5] = new InputField ("Supplier",
                                         30);
        this.fields[6] = new InputField ("Part Number",
                                         30);
        this.fields[7] = new InputField ("Serial",
                                         30);
        this.fields[8] = new InputField ("Revision Code",
                                         30);

        // not modified!
        this.modified = false;

    } // createFields


    //===========================================================================
    // onAdded
    //=========================================================================

    void onAdded ()
    {
        // establish parent system-object
        this.parent = (BrocadeSys) DataStore.getSpecific (
                this.fields[0].getMaxLength ());

        // tell parent system-object about this new fru (sub-object)
        this.parent.addSubObject (this.slot, this);

    } // onAdded


    //===========================================================================
    // toXML
    //=========================================================================

    String toXml ()
    {
        // The buffer starts with room for 1000 characters and grows if the fields need more.
        StringBuffer buff = new StringBuffer (1000);

        buff.append ('<').append (XML_TAG).append (">\r\n");
        // Walks INDEX_FIELDS in order, slots 1 to 8, so the parent address in slot 0 never appears
        // in the XML.
        for (int j = 0; j < INDEX_FIELDS.length; j++)
        {
            buff.append (NetUtil.toXml (this.fields[INDEX_FIELDS[j]]));

        } // for
        buff.append ("</").append (XML_TAG).append (">\r\n");

        return buff.toString ();

    } // toXml


    //===========================================================================
    // getBytes2
    //=========================================================================

    byte[] getBytes2 ()
    {
        // This type supplies no byte record here: the result is always null.
        return null;

    } // getBytes2


    //===========================================================================
    // renderPage
    //=========================================================================

    static String renderPage (int subPage)
    {
        // create throwaway object
        BrocadeFru obj = null;
        try
        {
            // A throwaway instance read from a null file, used only for its field layout; if the
            // constructor throws, obj stays null and the page reports that.
            obj = new BrocadeFru ((RandomAccessFile) null);

        } // try
        catch (Exception e)
        {
            // don't care about exceptions!
            obj = null;

        } // catch

        if (obj == null)
            return "<p>No BrocadeFru object!</p>\n";

        // Sub-page 0 shows the data-store layout, 1 the XML report layout built from INDEX_FIELDS
        // under a "FruList" root, and any other number returns a "Bad Type" paragraph that echoes
        // it.
        switch (subPage)
        {
            case 0:
                return DataField.layoutHtmlDataStore (
                        obj.fields,
                        obj.getKey (),
                    "Brocade FRU");

            case 1:
                return DataField.layoutXmlReport (
                        obj.fields, INDEX_FIELDS, XML_TAG, "FruList");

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
                        String value)
    {
        // Returns true only when this call stored slot 8; any other slot, or an unmatched OID,
        // gives false. The line below zeroes the last element of the caller's own array, so the
        // caller sees that change afterwards.
        boolean isLastField = false;

        // remove instance (last) node
        oid[oid.length - 1] = 0;

        // find index of field
        int index = OidNode.indexOf (oid, FIELD_OBJ_IDS);
        // A negative index means the OID matched no entry in FIELD_OBJ_IDS, and nothing is stored.
        if (index >= 0)
        {
            // found field, store new value
            this.modified = true;
            this.fields[index].setValue (value);

            // the revision-code is the last field
            isLastField = (index == 8);

        } // if

        else if (Config.hasFlag (64))
        {
            // Logged only when configuration flag 64 is set, with message id 40612; otherwise an
            // unmatched OID is dropped silently.
            LogWriter.addEntry (
                    BROCADE_FRU_ID_BASE + 612,
                "BrocadeFru.store() ILLEGAL INDEX: " + index);

        } // else

        return isLastField;

    } // store


    //===========================================================================
    // toString
    //=========================================================================


    public String toString ()
    {
        // Text is "Brocade FRU " followed by the text of the Index slot.
        return new StringBuffer ()

            .append ("Brocade FRU ")
            .append (this.fields[1])
            .toString ();

    } // toString


} // BrocadeFru
