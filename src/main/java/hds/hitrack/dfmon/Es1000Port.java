package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * ES1000 port record.
 */
final class Es1000Port extends FibreSubObject {

    private static final int PORT_BASE = 28000;

    static final int CODE_0 = 0;

    static final int CODE_1 = 1;

    static final int CODE_2 = 2;

    static final int CODE_3 = 3;

    static final int CODE_4 = 4;

    static final int CODE_5 = 5;

    static final int CODE_6 = 6;

    static final int CODE_7 = 7;

    static final int CODE_8 = 8;

    static final int CODE_8_ALT = CODE_8;

    static final int CODE_9 = 9;

    static final int CODE_10 = 10;

    static final int CODE_11 = 11;

    static final int CODE_12 = 12;

    static final int CODE_13 = 13;

    static final int CODE_14 = 14;

    /**
     * Descriptor index that is accepted without storing a value.
     */
    static final int CODE_100 = 100;

    static final int CODE_256 = 256;

    static final int CODE_255 = 255;

    /**
     * Flag bit value: Bit 0, value 1. Use value as a mask to test for
     * state.
     */
    private static final short BIT_1 = 1;

    /**
     * Flag bit value: Bit 1, value 2. Use value as a mask to test for
     * state.
     */
    private static final short BIT_2 = 2;

    /**
     * Flag bit value: Bit 2, value 4. Use value as a mask to test for
     * state.
     */
    private static final short BIT_4 = 4;

    /**
     * Flag bit value: Bit 3, value 8. Use value as a mask to test for
     * state.
     */
    private static final short BIT_8 = 8;

    /**
     * Flag bit value: Bit 4, value 16. Use value as a mask to test for
     * state.
     */
    private static final short BIT_16 = 16;

    /**
     * Flag bit value: Bit 5. value 32. Use value as a mask to test for
     * state.
     */
    private static final short BIT_32 = 32;

    /**
     * Flag bit value: Bit 12, value 4096.
     */
    private static final short BIT_4096 = 4096;

    /**
     *  Field order used for records and reports.
     */
    private static short FIELD_ORDER[] =
            { 8, 13, 7, 4, 5, 6, 9, 10, 11, 12 };

    /**
     * Flag bit value table
     */
    private static short FLAG_BITS[] = {
            BIT_1, BIT_2, BIT_4, BIT_8, BIT_16,
            BIT_32
    };

    /**
     * Record code of this object type.
     */
    private final static String PAGE_CODE = "E10P";

    /**
     * State bits description.
     */
    private final static String FLAG_LABELS[] = {
            "H-Port", "B-Port", "Blocked", "Bypassed",
            "Validation", "LIP On Insertion"
    };

    /**
     * State codes description.
     */
    private final static String PORT_STATE_LABELS[] = {
            null,
            "Not Installed",
            "Available",
            "Blocked",
            "Unavailable",
            "Link Failure",
            "Link Fail LOL",
            "Internal Diagnostics",
            "External Loop",
            "Port Fail",
            "SR",
            "LR",
            "Bypassed LIP F7",
            "Bypassed LIP F8",
            "Bypassed OS error",
            "Bypassed CRC Error",
            "Link Fail LO Sync",
            "Link Fail LO Signal",
            "Tx Fault",
            "Timeout",
            "Protocol Error",
            "Rx OLS",
            "Rx NOS",
            "Rx LR",
            "BBCredit",
            "Fatal Error"
    };

    /**
     * Field width description.
     */
    private static short FIELD_SIZES[] = {
            1,  1,  1,  4,  4,  4,  4,  4,
            1,  4,  1,  1,  2,  2,  2,  2,
            2,  2,  2,  2,  2,  2,  2,  2,
            2,  3
    };


    static final OidNode STATE_ENTRY
            = new OidEntry( Ef6000Sys.COUNT_SLOT, 1, 0, 1 );
    static final OidNode STATUS_ENTRY
            = new OidEntry( Ef6000Sys.COUNT_SLOT, 2, 0, 1 );

    static final OidNode DESC_SYSTEM
            = new OidNode( Ef6000Sys.COUNT_SLOT, 3 );
    static final OidNode DESC_SYSTEM_ALT
            = new OidNode( Ef6000Sys.COUNT_SLOT, 4 );

    static final OidNode DESC_PRIMARY
            = new ChildMap( DESC_SYSTEM, 1 );
    static final OidNode DESC_SECONDARY
            = new ChildMap( DESC_SYSTEM_ALT, 1 );

    /**
     * B-Port fields
     */
    static final OidNode PRIMARY_FIELDS[] = {

     /* 0 */   new OidEntry( DESC_PRIMARY, 1, CODE_100, 1 ),
     /* 1 */   new OidEntry( DESC_PRIMARY, 2, 3, 1 ),
     /* 2 */   new OidEntry( DESC_PRIMARY, 3, 4, 1 ),
     /* 3 */   new OidEntry( DESC_PRIMARY, 4, 5, 1 ),
     /* 4 */   new OidEntry( DESC_PRIMARY, 5, 6, 1 ),
     /* 5 */   new OidEntry( DESC_PRIMARY, 6, 7, 1 ),
     /* 6 */   new OidEntry( DESC_PRIMARY, 7, 4+4096, 1 )
    };

    /**
     * H-Port fields
     */
    static final OidNode SECONDARY_FIELDS[] = {
     /* 0 */   new OidEntry( DESC_SECONDARY, 1, CODE_100, 1 ),
     /* 1 */   new OidEntry( DESC_SECONDARY, 2, 3, 1 ),
     /* 2 */   new OidEntry( DESC_SECONDARY, 3, 4, 1 ),
     /* 3 */   new OidEntry( DESC_SECONDARY, 4, 5, 1 ),
     /* 4 */   new OidEntry( DESC_SECONDARY, 5, 6, 1 ),
     /* 5 */   new OidEntry( DESC_SECONDARY, 6, 7, 1 ),
     /* 6 */   new OidEntry( DESC_SECONDARY, 7, 4+4096+4, 1 ),
     /* 7 */   new OidEntry( DESC_SECONDARY, 8, 4+4096+12, 1 ),
     /* 8 */   new OidEntry( DESC_SECONDARY, 9, 4+4096+28, 1 )
    };


    /**************************<br>
     * Es1000Port Constructor: Normal Creator.
     *
     * @param   portKey         Port Key value
     * @param   sys             Ef6000Sys to newly associate this entry with.
     */
    Es1000Port( int portKey, Ef6000Sys sys ) {
         // The stream constructor passes the same type character, so records created here and
         // records loaded from a file are the same kind.
         super( '#' );

        // lock the store and create a new record
        synchronized ( DataStore.lock ) {
            // get new address from store and initiallize fields
            this.address = DataStore.findSpace( flags );
            // initFields replaces the fields array, so it must run before any field is set below.
            initFields();

            // set the parent association to use our new address
            this.parent = sys;
            ((LongField)fields[ 1 ]).setValue( parent.getAddress() );

            // set the key; this is the last thing set before persisting
            ((ShortField)fields[ 0 ]).setValue( (short)portKey );
            DataStore.writeRecord( this );
        }

        // initName runs after the record is written and outside the lock, so the H/B type bit it
        // sets is not part of the record just written.
        initName();
    }


    /**************************<br>
     * Es1000Port Constructor: Populates
     * this object based on an input stream.
     * NOTE: we expect that the stream
     * has been positioned at the start of the correct record.
     *
     * @param   data            An input stream to load from
     * 
     */
    Es1000Port( RandomAccessFile data )
        throws IOException {
        super( '#' );

        // The fields must exist before readAll, which fills the existing array from the stream.
        initFields();
        DataField.readAll( fields, data );
        // This comes after the read so that the name, type bit and number come from the loaded
        // values.
        initName();
    }


    /**************************<br>
     * Uses <code>fields</code> to init the port type flag,
     * the <code>name</code> and the <code>number</code>.
     */
    private void initName() {
        // Bit 0x0100 of field 0 picks the port type: clear sets BIT_1 (H-Port), set sets BIT_2
        // (B-Port).
        if ( ( fields[ 0 ].getMaxLength() & 0x0100 ) == 0 )
            ( (MaskField)fields[ 2 ]).setBits( BIT_1 );
        else
            ( (MaskField)fields[ 2 ]).setBits( BIT_2 );


        // set name and number
        this.name = "Port [" + ( getFieldInt( 3 ) - 1 ) + "]";

        // isBPort reads the flag bit set just above, so the prefix depends on that step running
        // first.
        if ( isBPort() )
            this.name = "B_" + this.name;
        else
            this.name = "H_" + this.name;

        // Field 0 text must parse as an integer, or new Integer throws NumberFormatException.
        this.number = new Integer( getFieldText( 0 ) );

        // onAdded registers this object with its parent under this slot.
        this.slot = 2;
    }


     /**************************<br>
     * Layout fields.
     */
    private void initFields() {
        // The eight stored fields, read and written in index order; buildFields adds derived
        // fields 8 to 13 after them.
        fields = new DataField[ 8 ];

        fields[ 0 ] = new ShortField( "Index" );
        fields[ 1 ] = new LongField( "Parent Ef6000Sys Address" );
        fields[ 2 ] = new MaskField( "Flags", FLAG_BITS, FLAG_LABELS );
        fields[ 3 ] = new FieldByte( "Port Number" );
        fields[ 4 ] = new EnumField( "Physical State", Ef6000Port.STATE_NAMES, Ef6000Port.STATE_WIDTHS );
        fields[ 5 ] = new EnumField( "Op. Status", Ef6000Port.OPER_STATUS_NAMES, Ef6000Port.OPER_STATUS_WIDTHS );
        fields[ 6 ] = new EnumField( "Admin. Status", Ef6000Port.ADMIN_STATUS_NAMES, Ef6000Port.ADMIN_STATUS_WIDTHS );
        fields[ 7 ] = new InputField( "Name", 64 );
    }


    /**************************<br>
     * Builds <code>fields</code> array for display or reporting.
     * <br><i>Original fields is not modified!</i>
     *
     * @return A <code>DataFields[]</code> that's been expanded for
     * view or reportable. 
     * @see #fields
     */
    private DataField[] buildFields() {
        // Indexes 0 to 7 are the stored fields and 8 to 13 are derived. FIELD_ORDER lists only 4
        // to 13, so fields 0 to 3 are not reported.
        DataField returnFields[] = new DataField[ 14 ];
        for ( int ent = 0; ent < fields.length; ++ent )
            returnFields[ ent ] = fields[ ent ];

        // The stored port number is one-based and shown zero-based, so a stored 5 is shown as 4.
        returnFields[ 13 ] = new FieldByte( "Port Number" );
        returnFields[ 8 ] = new FieldByte( "Port Type (H or B)" );
        returnFields[ 9 ] = new FieldByte( "B = Blocked" );
        returnFields[ 10 ] = new FieldByte( "Y = Bypassed" );
        returnFields[ 11 ] = new FieldByte( "V = Validation" );
        returnFields[ 12 ] = new FieldByte( "L = LIP on Insertion" );

        ((FieldByte)returnFields[ 13 ]).setInt( getFieldInt( 3 ) - 1 );
        ((FieldByte)returnFields[ 8 ]).setChar( isBPort() ? 'B' : 'H' );
        ((FieldByte)returnFields[ 9 ]).setChar( isBlocked() ? 'B' : ' ' );
        ((FieldByte)returnFields[ 10 ]).setChar( isBypassed() ? 'Y' : ' ' );
        ((FieldByte)returnFields[ 11 ]).setChar( isValidation() ? 'V' : ' ' );
        ((FieldByte)returnFields[ 12 ]).setChar( isLipOnInsertion() ? 'L' : ' ' );

        return returnFields;
    }

    /***********************************<br>
     * Returns a <code>String</code> view of the specified field.
     * NOTE: the extra field 13 (the port number) is handled
     * here. Otherwise, the request is passed to super.
     *
     * @param whichField Index of the field to read.
     */
    String getFieldText( int whichField ) {
        // Index 13 exists only in buildFields, so it is derived here from field 3 minus one.
        if ( whichField == 13 )
            return String.valueOf( super.getFieldInt( 3 ) - 1 );
        else
            return super.getFieldText( whichField );
    }


    /***********************************<br>
     * Returns an <code>integer</code> value for the specified field.
     * NOTE: the extra field 13 (the port number) is handled
     * here. Otherwise, the request is passed to super.
     *
     * @param whichField Index of the field to read.
     */
    int getFieldInt( int whichField ) {
        if ( whichField == 13 )
            return super.getFieldInt( 3 ) - 1;
        else
            return super.getFieldInt( whichField );
    }


    /***********************************<br>
     * Returns a <code>FieldSnapshot</code> carrying
     * 1) field value and 2) field description.
     * NOTE: the extra field 13 (the port number) is handled
     * here. Otherwise, the request is passed to super.
     *
     * @param whichField Index of the field to read.
     */
    FieldSnapshot getFieldValue( int whichField ) {
        FieldSnapshot value;

        if ( whichField == 13 ) {
            // The snapshot of field 3 supplies the description, and its value is replaced with the
            // zero-based text.
            value = super.getFieldValue( 3 );
            value.value = getFieldText( 13 );

        } else
            value = super.getFieldValue( whichField );

        return value;
    }


    /*******************************<br>
     *  Specifies appropriate Port description based on argument
     */
    static OidNode[] getDescriptors( boolean hPort ) {
        return ( hPort ? SECONDARY_FIELDS : PRIMARY_FIELDS );
    }


    /*******************************<br>
     *  Finds associated switch.
     */
    void onAdded() {
        // Field 1 holds the parent's store address, written by the creating constructor; the cast
        // requires that record to be an Ef6000Sys.
        parent = (Ef6000Sys)DataStore.getSpecific( fields[ 1 ].getMaxLength() );
        parent.addSubObject( slot, this );
    }


    /***************************<br>
     *  Check for Blocked State:
     * <code>| 0 | 0 | 0 | 0 | 0 | 1 | 1 | 0 |</code><br><code>=&nbsp;&nbsp;&nbsp;6</code>
     */
    boolean isBlocked() {
        // Mask 6 is B-Port plus Blocked, so this is true only when both bits are set.
        return ( (int) fields[ 2 ].getMaxLength() & 6 ) == 6;
    }


    /***************************<br>
     *  Check for B Port:
     * <code>| 0 | 0 | 0 | 0 | 0 | 0 | 1 | 0 |</code><br><code>=&nbsp;&nbsp;&nbsp;2</code>
     */
    boolean isBPort() {
        return ( (int) fields[ 2 ].getMaxLength() & 2 ) != 0;
    }


    /***************************<br>
     *  Check for Bypassed.
     * <code>| 0 | 0 | 0 | 0 | 1 | 0 | 0 | 1 |</code><br><code>=&nbsp;&nbsp;&nbsp;9</code>
     */
    boolean isBypassed() {
        // Mask 9 is H-Port plus Bypassed; both must be set.
        return ( (int) fields[ 2 ].getMaxLength() & 9 ) == 9;
    }


    /***************************<br>
     *  Check Bit 1.
     * <code>| 0 | 0 | 0 | 0 | 0 | 0 | 0 | 1 |</code><br><code>=&nbsp;&nbsp;&nbsp;1</code>
     */
    boolean hasBitOne() {
        return ( (int) fields[ 2 ].getMaxLength() & 1 ) != 0;
    }



    /***************************<br>
     *  Check for LIP On Insertion & Bit 0.
     * <code>| 0 | 0 | 1 | 0 | 0 | 0 | 0 | 1 |</code><br><code>=&nbsp;&nbsp;&nbsp;33</code>
     */
    boolean isLipOnInsertion() {
        // Mask 0x21 (33) is H-Port plus LIP On Insertion; both must be set.
        return ( (int) fields[ 2 ].getMaxLength() & 0x21 ) == 33;
    }


    /***************************<br>
     *  Check for Validation:
     * <code>| 0 | 0 | 0 | 1 | 0 | 0 | 0 | 1 |</code><br><code>=&nbsp;&nbsp;&nbsp;17</code>
     */
    boolean isValidation(){
        // Mask 17 is H-Port plus Validation; both must be set.
        return ( (int) fields[ 2 ].getMaxLength() & 17 ) == 17;
    }

    /**************************<br>
     * Prepares byte data for this object.
     *
     * @return A <code>byte[]</code> with data serialized.
     */
    byte[] getBytes2() {

        return DataField.buildRecord( PAGE_CODE, buildFields(), FIELD_ORDER );
    }


    /***************************<br>
     *  Creates HTML table representing Port.
     *
     * @param format 0 for the data store layout, 1 for the report layout.
     * @return A <code>String</code> containing one or more table rows!
     */
    static String renderReport( int format ) {
        Es1000Port tempPort = null;

        try {
            // Any exception while building the template instance leaves tempPort null, so the
            // method returns the placeholder paragraph.
            tempPort = new Es1000Port( null );
        } catch ( Exception exc ) {}

        if ( tempPort == null )
            return "<p>No Es1000Port object!</p>\n";

        // A format other than 0 or 1 falls through to the "Bad Type" text.
        switch ( format ) {
        case 0: 
            return DataField.layoutHtmlDataStore( tempPort.fields, tempPort.getKey(), "McData Es1000 Port" );
        case 1:
            return DataField.layoutHtmlReport( tempPort.buildFields(), FIELD_ORDER, PAGE_CODE, "McData Es1000 Port" );
        }

        return "<p>Bad Type: " + format + "</p>\n";
    }


    /********************************<br>
     *
     *  Sets or clears flag bits.
     */
    private void setFlagValue( String flagValue, short bitSet04096 ) {
        MaskField temp = (MaskField)fields[ 2 ];

        // Only the exact text "1" sets the bits; any other value, null included, clears them.
        if ( "1".equals( flagValue ) )
            temp.setBits( bitSet04096 );
        else
            temp.clearBits( bitSet04096 );
    }


    /********************************************<br>
     * Sets internal fields.
     */
    boolean storeField( int keys[], String newValue ) {
        int lastKey = keys[ keys.length -1 ];
        // This defaults to the H-Port descriptors; B-Ports switch to PRIMARY_FIELDS below.
        OidNode descriptor[] = SECONDARY_FIELDS;

        if ( isBPort() )
            descriptor = PRIMARY_FIELDS;

        // The last key is set to 0 before the lookup, so every instance index matches the same
        // descriptor. The caller's array stays changed after return.
        keys[ keys.length -1 ] = 0;
        int dfi = OidNode.indexOf( keys, descriptor );

        switch ( dfi ) {
        // This returns before modified is set, so the value is accepted and ignored.
        case CODE_100:
            return true;    // no error
        }

        // A negative index means no descriptor matched; nothing is stored and the call still
        // returns true.
        if ( dfi >= 0 ) {
            modified = true;

            // Codes of 4096 and above carry a flag mask, not a field index. For example, 4+4096+12
            // = 4112 gives 16 (Validation), and 4+4096+28 gives 32 (LIP On Insertion).
            if ( ( dfi & 4096 ) != 0 ) {

                // indexes marked with 4096 carry flag bits
                dfi -= 4096;

                setFlagValue( newValue, (short)dfi );

            } else
                fields[ dfi ].setValue( newValue );
        }

        // The result is true on every path, including when no descriptor matched.
        return true;
    }


    /************************************************<br>
     * Generates a sensible summary of state.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append( "ES1000 " ).append( name );

        return buff.toString();
    }

}
