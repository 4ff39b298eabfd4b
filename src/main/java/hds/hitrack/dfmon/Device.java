package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
* base class for any monitored devices.
*/
abstract class Device extends DataStoreEntry
{
	/** base code for values in this file */
    protected static final int PROTECTED_BASE_CODE  = 21000;

	/** mask for status codes */
    static final int STATUS_MASK            = 0x0000000F;

	/** when we don't know our current status */
    static final int STATUS_UNKNOWN         = 0;

	/** current status is 'ok' */
    static final int STATUS_OK              = 0x00000001;

	/** current status is single warning */
    static final int STATUS_WARN            = 0x00000002;

	/** device has been disabled and is no longer monitored */
    static final int STATUS_NOT_MONITORED   = 0x0003;

	/** our current status code:  four */
    static final int STATUS_FOUR            = 0x0004;

	/** our current status code:  five */
    static final int STATUS_FIVE            = 0x0005;

	/** our current status code:  six */
    static final int STATUS_SIX             = 0x0006;

	/** mask for the address bits of the status */
    static final int ADDR_MASK              = 0x00000FF0;

	/** mode code when we don't have a transport method */
    static final int MODE_NONE              = 0x0000;

	/** transport type 'A' */
    static final int TYPE_A                 = 0x00001000;

	/** transport type 'B' */
    static final int TYPE_B                 = 0x00002000;

	/** transport type 'C' */
    static final int TYPE_C                 = 0x00003000;

	/** mask of all type bits for transport */
    static final int TYPE_MASK              = 0x0000F000;

	/** mask of flag bits 16 to 23 */
    static final int FLAG_MASK_HIGH         = 0x00FF0000;

	/** Trace is currently enabled */
    static final int TRACE_FLAG             = 0x01000000;

	/** field:  mask for state bits */
    static final int STATE_MASK             = 0x30000000;

	/** field:  nothing is set */
    static final int STATE_NONE             = 0x00000000;

	/** field:  state one is set */
    static final int STATE_1                = 0x10000000;

	/** field:  state two is set */
    static final int STATE_2                = 0x20000000;

	/** field:  state three is set */
    static final int STATE_BITS             = 0x30000000;

	/** maximum possible integer value */
    static final int MAX_INT                = 0x7fffffff;

	/** field code for the name/location/address summary */
    static final int CODE_ALL_FIELDS        = -2;

	/** corresponds to getReferenceNumber() */
    static final int CODE_REFERENCE         = -4;

    /**
     * Unlike the neighbouring CODE_ values, this one is not handled by getField, which logs it as
     * a bad field index.
     */
    static final int CODE_SIX_NEG           = -6;

	/** return comms reporting field */
    static final int CODE_COMMS             = -7;

	/** return notify on communications error field */
    static final int CODE_NOTIFY            = -8;

	/** slot value for 0 */
    static final int SLOT_0                 = 0;

	/** slot value for 1 */
    static final int SLOT_1                 = 1;

	/** slot value for 2 */
    static final int SLOT_2                 = 2;

	/** slot value for 3 */
    static final int SLOT_3                 = 3;

	/** slot value for 4 */
    static final int SLOT_4                 = 4;

	/** slot value for 5 */
    static final int SLOT_5                 = 5;

	/** slot value for 6 */
    static final int SLOT_6                 = 6;

	/** slot value for 7 */
    static final int SLOT_7                 = 7;

	/** slot value for 8 */
    static final int SLOT_8                 = 8;

	/** slot value for 9 */
    static final int SLOT_9                 = 9;

	/** slot value for 10 */
    static final int SLOT_10                = 10;

	/** slot value for 11 */
    static final int SLOT_11                = 11;

	/** slot value for 12 */
    static final int SLOT_12                = 12;

	/** slot value for 13 */
    static final int SLOT_13                = 13;

	/** slot value for 14 */
    static final int SLOT_14                = 14;

	/** slot value for 15 */
    static final int SLOT_15                = 15;

	/** sub-slot value for 0 */
    static final int SUB_0                  = 0;

	/** sub-slot value for 1 */
    static final int SUB_1                  = 1;

	/** sub-slot value for 2 */
    static final int SUB_2                  = 2;

	/** sub-slot value for 3 */
    static final int SUB_3                  = 3;

	/** sub-slot value for 4 */
    static final int SUB_4                  = 4;

	/** sub-slot value for 5 */
    static final int SUB_5                  = 5;

	/** sub-slot value for 6 */
    static final int SUB_6                  = 6;

	/** sub-slot value for 7 */
    static final int SUB_7                  = 7;

	/** sub-slot value for 8 */
    static final int SUB_8                  = 8;

	/** sub-slot value for 9 */
    static final int SUB_9                  = 9;

	/** sub-slot value for 10 */
    static final int SUB_10                 = 10;

	/** sub-slot value for 11 */
    static final int SUB_11                 = 11;

	/** sub-slot value for 12 */
    static final int SUB_12                 = 12;

	/** sub-slot value for 13 */
    static final int SUB_13                 = 13;

	/** sub-slot value for 14 */
    static final int SUB_14                 = 14;

	/** sub-slot value for 15 */
    static final int SUB_15                 = 15;

    static final int TAG_0                  = 0;

    static final int TAG_1                  = 1;

    static final int TAG_2                  = 2;

    static final int TAG_3                  = 3;

    static final int TAG_4                  = 4;

    static final int TAG_5                  = 5;

    static final int TAG_6                  = 6;

    static final int TAG_7                  = 7;

    static final int TAG_8                  = 8;

    static final int TAG_9                  = 9;

    static final int TAG_10                 = 10;

    static final int TAG_11                 = 11;

    static final int TAG_12                 = 12;

    static final int TAG_13                 = 13;

    /** entry types searched for when walking the devices in the DataStore */
    private static final char[] SEARCH_KEY  = {'\u0101', '\u0102', '\u0103', '\u0131', '\u0132'};

	/** field tags for use in the HTML script */
    static final String[] FIELD_TAGS        =
    {
        ".type", ".name", ".location", ".siteId",".serial",
        ".ip1", ".nic1", ".ip2", ".nic2",
        ".securityId", ".cerid", ".enabled", ".trace", ".reference", ".previous",
                                                ".softSerial"
    };

	/** device model codes */
    static final String[] MODEL_CODES =
    {
        "-",
        "df",
        "hcap",
        "enas",

        "hpnp",
        "hdds",
        "a500",
        "bd",

        "cisco",
        "fc9k",
        "mcd",
        "na",

        "ql",
        "walk",
        "gensw"
    };

    /** labels used for enable-state */
    static final String[] ENABLE_LABELS =
        {"Default", "No", "Local", "Yes" };

	/** enabled States (values) by label  */
    static final int[] STATE_VALUES =
        {STATE_NONE, STATE_1, STATE_2, STATE_BITS };

    /** time the NotifyCommError setting was last read */
    static Date commErrorTime = new Date( 0 );
    /** cached NotifyCommError setting */
    static String commErrorState = "no";
    /**
     * Read lazily from the "NotMonitoredEmail" setting on the first not-monitored notice, then
     * kept for the life of the process.
     */
    protected static String notMonitoredEmailFlag = null;
    static Object lock = new Object();
    protected DataField[] fields;
    PollSchedule store;
    int index;
    protected int pendingCount;
    protected int previousState;
    /** report list for this device */
    protected List reports;
    /** the end for our tracing */
    protected long traceExpiry;

    /**
     * The classifier character is handed to DataStoreEntry, which identifies the kind of entry;
     * getFirstDevice and getNextDevice walk entries of the classifiers listed in SEARCH_KEY.
     */
    protected Device(char classifier) { super( classifier ); }

    /**
    * initialize in-memory data fields from the count of fields.
    * @param count number of fields to allocate.
    */
    protected void initFields(int count)
    {
        // Subclasses may pass a count above 15 and fill the extra slots themselves; indexes 0 to
        // 14 are fixed here and the rest of this class relies on them (3 is the site ID, 4 the
        // status detail, 6 the status bits).
        fields = new DataField[count];

        fields[0] = new InputField("Name", 40);

        fields[1] = new InputField("Location", 40);

        fields[2] = new InputField("Serial Nr", 40);

        fields[3] = new InputField("Site ID", 7);

        fields[4] = new InputField("Status Detail", 40);

        fields[5] = new InputField("Report Trigger", 40);

        // Slot 6 holds the packed status word: bits 0-3 status, 4-11 address, 12-15 transport
        // type, 16-23 flags, bit 24 trace, bits 28-29 comms reporting state.
        fields[6] = new IntField("Status");

        fields[7] = new DateField("Last Communication", 0);

        fields[8] = new DateField("Last Successful", 0);

        fields[9] = new DateField("Create Date");

        fields[10] = new DateField("Modify Date", 0);

        fields[11] = new DateField("Report Date", 0);

        fields[12] = new LongField("IP1 Address");

        fields[13] = new LongField("IP2 Address");

        fields[14] = new LongField("Data Address");

        //	build our report list
        reports = new LinkedList();

        //	initialize our trace-expiration time
        traceExpiry = 0;
    }

    /**
     * perform 'valid-for-report' testing for our data.
     * @return true if a 7-character site ID and a serial number are present.
     */
    protected boolean validateForReport()
    {
        // The site ID is stored upper-cased, and it must be exactly 7 characters; 6 or 8
        // characters fail here.
        String value = getField(3);
        //CHECK SITE ID
        if (value != null && value.length() == 7)
        {
            //	make sure we have a serial number for our report
            value = getField(2);
            if (value != null && value.length() >= 1)
            {
                return true;
            }

            LogWriter.addEntry(21512,
                "Must have serial-number to report! " + getField(CODE_ALL_FIELDS));
            return false;
        }

        //	error -- we can't report this data without a proper SITE ID
        LogWriter.addEntry(21511,
            "Must have 7-character SiteID to report! " + getField(CODE_ALL_FIELDS));

        return false;
    }

    /** write all field data.
     * @param file the file to write to
	 * @exception IOException if the file write fails
     */
    void writeData(RandomAccessFile file) throws IOException
    {
        // Fields are written in array order, so the read side must consume them in the same order
        // and with the same count.
        for (int i = 0; i < fields.length; i++ )
        {
            fields[i].write(file);
        }
    }

    /**
	* prepares the Device to be deleted.
	*/
    void delete()
    {
        // Runs before super.delete(), because updateStatus does nothing once the entry reports
        // isDeleted().
        updateStatus(STATUS_MASK, STATUS_UNKNOWN);
        super.delete();
    }

    /**
    * exports the data for the device
    */
    abstract String export();

    /**
    * Return field values, inserted as XML elements.
    * @param slot selects the set of fields to be returned
    */
    String buildReport(int slot)
    {
        StringBuilder responseBuffer = new StringBuilder(600);

        String element;

        switch ( slot )
        {
        // Any slot other than 1 emits the enabled, trace and comms elements followed by the
        // closing Device tag; slot 1 emits only name, location and site ID and leaves the element
        // open.
        default:
            element = "Enabled";
            responseBuffer.append(NetUtil.buildXmlElement(element, ((getStatusBits() & STATUS_MASK) != STATUS_NOT_MONITORED) ? "Yes" : "No"));
            responseBuffer.append("\r\n");

            element = "Trace";
            responseBuffer.append(NetUtil.buildXmlElement(element, ((getStatusBits() & TRACE_FLAG) != 0) ? "Yes" : "No"));
            responseBuffer.append("\r\n");

            element = "CommsReporting";
            responseBuffer.append(NetUtil.buildXmlElement(element, getField(CODE_COMMS)));
            responseBuffer.append("\r\n");

            responseBuffer.append("</Device>\r\n");
            break;

        case 1:
            element = "Name";
            responseBuffer.append(NetUtil.buildXmlElement(element, getField(0)));
            responseBuffer.append("\r\n");

            element = "Location";
            responseBuffer.append(NetUtil.buildXmlElement(element, getField(1)));
            responseBuffer.append("\r\n");

            element = "SiteId";
            responseBuffer.append(NetUtil.buildXmlElement(element, getField(3)));
            responseBuffer.append("\r\n");

            break;
        }

        return responseBuffer.toString();
    }

    /**
    * returns the value of the field whose name (spaces written as underscores)
    * matches the given tag, or one of the derived values ip1, ip2, enabled,
    * reference, port1 and port2.
    * @param tag name of the value to be returned
    */
    String getFieldValue(String tag)
    {
        for (int i = 0; i < fields.length; i++ )
        {
            // Field names are matched with spaces as underscores and ignoring case, so
            // "report_date" finds "Report Date". Real fields are checked before the derived names,
            // so a field named "ip1" would hide the derived one.
            if (fields[i].getName().replace(' ', '_').equalsIgnoreCase(tag))
            {
                return fields[i].toString();
            }
        }

        if (tag.equalsIgnoreCase("ip1"))
        {
            LocalAddressEntry entry = getAddress(1);
            return entry != null ? entry.getIpName() : "";
        }

        if (tag.equalsIgnoreCase("ip2"))
        {
            LocalAddressEntry entry = getAddress(2);
            return entry != null ? entry.getIpName() : "";
        }

        if (tag.equalsIgnoreCase("enabled"))
        {
            if ((getStatusBits() & STATUS_MASK) == STATUS_NOT_MONITORED)
            {
                return "NotEnabled";
            }
            return "enabled";
        }

        if (tag.equalsIgnoreCase("reference"))
        {
            return Long.toString(getAddress());
        }

        if (tag.equalsIgnoreCase("port1"))
        {
            LocalAddressEntry entry = getAddress(1);
            return entry != null ? Integer.toString(entry.getIpIndex()) : "";
        }

        if (tag.equalsIgnoreCase("port2"))
        {
            LocalAddressEntry entry = getAddress(2);
            return entry != null ? Integer.toString(entry.getIpIndex()) : "";
        }

        // An unknown tag is both logged and returned as the value, so the error text ends up in
        // the output.
        String error = "(" + tag + ") NO GOOD";
        LogWriter.addEntry(21601, error);
        return error;
    }

    /**
	* get the date value of the date field at <I>slot</I>.
	* @param slot field identification code
	* @return the date, or the epoch if the slot is not a date field
	* @see #setDate2
	*/
    Date getDate2(int slot)
    {
        if (slot < 0) return new Date(0);
        try
        {
            // A negative slot gives the epoch. A slot past the end throws
            // ArrayIndexOutOfBoundsException, which is not caught here; only a slot holding a
            // non-date field falls back to the epoch.
            return ((DateField) fields[slot]).getDate();
        }
        catch (ClassCastException exception)
        {
            LogWriter.addEntry(21706, "LOGIC ERROR: getDate(" + slot + ')');
            return new Date(0);
        }
    }

    /**
	* set the date field at <I>slot</I> to the current date and time.
	* @param slot field identification code
	* @see #getDate2
	*/
    void setDate2(int slot)
    {
        try
        {
            ((DateField) fields[slot]).setDate(new Date());
        }
        catch (ClassCastException exception)
        {
            LogWriter.addEntry(21706, "LOGIC ERROR: setDate(" + slot + ')');
        }
    }

    /**
    * returns the device stored in the DataStore under the given reference.
    * @param reference reference number of the device
    */
    static Device getDevice(long reference)
    {
        return (Device) DataStore.getSpecific(reference);
    }

    /**
    * gets the data value associated with the given field identification code.
    * @param slot field index, or one of:
    * <ul>
    * <li>CODE_ALL_FIELDS:  Provide concatenated string of:  name, location, address, reference</li>
    * <li>CODE_REFERENCE:  Refers to the 'referenceNumber()'</li>
    * <li>CODE_COMMS:  comms reporting label</li>
    * <li>CODE_NOTIFY:  NotifyCommError setting</li>
    *</ul>
    */
    String getField(int slot)
    {
        String action;
        int value;
		StringBuffer buffer;

        // Slots in range go straight to the field. Negative codes and out-of-range indexes go to
        // the switch, and so does an in-range slot whose field is null, which then lands in the
        // default case.
        if ( (slot >= 0) && (slot < fields.length) && (fields[slot] != null) )
        {
			if (slot == 3)
			{
				return fields[3].toString().toUpperCase();
			}
            else
			{
				return fields[slot].toString();
			}
        }

        switch ( slot )
        {
        case CODE_ALL_FIELDS:
			buffer = new StringBuffer();

			buffer.append ( fields[0].toString() );
			buffer.append ( '/' );
			buffer.append ( fields[1].toString() );
			buffer.append ( '/' );

            // getAddress(1) may return null; an empty address is written then, since toString
            // also uses this code path.
            LocalAddressEntry entry = getAddress(1);
            buffer.append(entry != null ? entry.getIpName() : "");

			// The reference is rendered as at least 6 hex digits, e.g. a reference of 255 gives
			// "/0x0000ff".
			buffer.append( "/0x" + NetUtil.toHex(getAddress(), 6) );

            action = buffer.toString();
            break;

        case CODE_REFERENCE:
            action = String.valueOf(getAddress());

            break;

        // compute comms reporting state
        case CODE_COMMS:
            value = getStatusBits() & STATE_BITS;

            //match state bits to supplied values
            int i;
            // Scans from the end and stops at index 0 without testing it, so a state that matches
            // nothing maps to index 0, "Default". Example: bits 0x20000000 give index 2, "Local".
            for (i = STATE_VALUES.length - 1; i > 0; i-- )
            {
                if (STATE_VALUES[i] == value)
                {
                    break;
                }
            }
            action = ENABLE_LABELS[i];

            break;

        // re-read the setting when the config says our copy is stale
        case CODE_NOTIFY:
            // The setting is re-read only while isBeforeStartup reports the cached time as stale.
            // The old value is passed as the default, so a missing setting keeps the last value,
            // starting from "no".
            if (Config.isBeforeStartup(commErrorTime))
            {
                commErrorTime = new Date();

                commErrorState = Config.getStringValueOrDefault("NotifyCommError", commErrorState);
            }
            action = commErrorState;

            break;
        default:
            action = "Bad Field Index";
            LogWriter.addEntry(21602, "BAD FIELD INDEX: " + slot);
            break;
        }

        return action;
    }

    /** gets the field value, escaped for use in the HTML script
    * @param slot field identification code
    */
    protected String getEscapedField(int slot)
    {
        return NetUtil.escapeString(getField(slot));
    }

    static Device getFirstDevice()
    {
        // Passing null as the starting entry begins the walk at the front of the DataStore.
        return (Device) DataStore.getNext(null, SEARCH_KEY);
    }

    /**
 	* Return a reference to the record whose index follows my index within the
	* <I>DataStore</I>
	*/
    Device getNextDevice()
    {
        return (Device) DataStore.getNext(this, SEARCH_KEY);
    }

    /**
    * Abstract definition of returning a transport address given an index.
	* Returns <CODE>null</CODE> whenever an address is not available.
    * @param index position within the address(es)
    */
    abstract LocalAddressEntry getAddress(int index);

    /** get the overall reference number
     * @return the record reference identification number
     */
    long getReferenceNumber()
    {
        return (getAddress());
    }

    /** get status bits associated with device state (field index 6).
     * @return status bit field for the 'status' field for this record
     */
    int getStatusBits()
    {
        // IntField reports its value through getMaxLength, so this reads the status word stored in
        // slot 6.
        return (int) fields[6].getMaxLength();
    }

    /** return the status-detail string */
    String getStatusDetail()
    {
        return fields[4].toString();
    }

    /**
    * Gets the report list for this Device.
	* @return reference to the internal report-list (List)
	*/
    List getReportList()
    {
        return (reports);
    }

    int getPreviousState() { return (previousState); }

    /**
    * produces a report
	*
	* @param reason the reason code for production of this report
    */
    void produceReport(char reason) {}

    /**
    * prepare this device for a (re)polling of its data values. Some records may
    * choose to not do anything (no action).
    */
    void refresh() { }

    /**
    * sets the data value associated with the given field identification code
    * as a string representation.
	* @param slot identifies the data field
	* @param input string representation of the value to be set into the supplied data field
    */
    void setField(int slot, String input)
    {
        //	protect from null text errors
        if (input == null)
        {
            // A null input becomes empty text, so field setters never receive null from here.
            input = "";
        }

        if ( (slot >= 0) && (slot < fields.length) )
        {
            if (slot == 3)
            {
                // The site ID is upper-cased on both write and read, so comparisons of it are
                // case-insensitive.
                fields[3].setValue(input.toUpperCase());
            }
            else
            {
                // A slot in range whose field is null throws NullPointerException; it is not
                // caught and does not reach the log.
                fields[slot].setValue(input);
            }
        }
        else
        {
            LogWriter.addEntry(21604, "BAD INDEX: " + slot);
        }
    }

    /**
	* Sets a long-integer numeric field value at the specified slot/index position.
    * @param slot the field position
	* @param value the value to be assigned to the specified data field
    * @see #setField(int slot, String input)
	* @see #getField(int slot)
	*/
    void setLongField(int slot, long value)
    {
        try
        {
            ((LongField) fields[slot]).setValue(value);
        }
		catch(ArrayIndexOutOfBoundsException exception)
        {
            LogWriter.addEntry(21604, "BAD INDEX: " + slot);
        }
		catch(ClassCastException exception)
        {
            LogWriter.addEntry(21604, "WRONG FIELD TYPE, INDEX: " + slot);
        }
    }

    /** set the user-specified reporting-state.
	 * @param value label of the reporting state
	 * @return boolean value indicating whether this value has actually changed the old value
     */
    boolean setCer(String value)
    {
        int ix;

        // match text to supplied values
        for (ix = ENABLE_LABELS.length - 1; ix > 0; ix-- )
        {
            if (ENABLE_LABELS[ix].equalsIgnoreCase(value))
            {
                break;
            }
        }

		LogWriter.addEntry(21110, (new StringBuffer()).append( "CER=" ).append( value ).append( "; = " ).append( ix ).toString());

        // set all comms state bits off
        // set new value
        if ((getStatusBits() & STATE_MASK) == STATE_VALUES[ix])
        {
            return (false);
        }

        updateStatus(STATE_BITS, STATE_VALUES[ix]);

        return (true);
    }

    /**
    * changes the current enabled-status of the device.  The permitted values are
    * <I>TRUE</I> for enabled, and <I>FALSE</I> for disabled.
    * @param enabled set <i>TRUE</i> to enable, <I>FALSE</I> to set to
    * 'NOT-MONITORED' state.
    * @return flag indicating whether enable state 'changed' - <I>TRUE</i> implies
    * change occurred
    */
    boolean setEnabled(boolean enabled)
    {
        if (enabled)
        {
            //check if already
            if ((getStatusBits() & STATUS_MASK) != STATUS_NOT_MONITORED)
            {
                //	not a change from current state
                return (false);
            }

            //	the device is coming ON again
            updateStatus(STATUS_MASK, STATUS_FIVE);

            //event
            setField(4, "Re-Enabled");
        }
        else //	the device is being taken OFF
        {
            //check if already
            if ((getStatusBits() & STATUS_MASK) == STATUS_NOT_MONITORED)
            {
                //	not a change from current state
                return (false);
            }

            synchronized(this)
			{
				updateStatus(STATUS_MASK, STATUS_NOT_MONITORED);
			}
        }

        return (true);
    }

    /**
    * help to prepare for and notify that this Device is no longer under monitor.
    * This routine sets the correct error message, takes us off-scan, updates the
    * file, and issues a notification.
    * @param errorMessage text of error message
    * @param emailSubject text for the email notification
    */
    void notifyNotMonitored(String errorMessage, String emailSubject)
    {
        //note the reason for discontinuing
        setField(4, errorMessage);

        // Run before the record is written, so the stored copy already carries the not-monitored
        // status.
        updateStatus(STATUS_MASK, STATUS_NOT_MONITORED);

        //record the event and write ourself as an 'off-line' entry
        DataStore.writeRecord(this);

        // send out an optional notice
		if (notMonitoredEmailFlag == null)
		{
			notMonitoredEmailFlag = Config.getStringValueOrDefault("NotMonitoredEmail", "Yes");
		}

        //if we've decided to forgo this message
        if ("no".equalsIgnoreCase(notMonitoredEmailFlag))
        {
            return;
        }

        //send the notice
        CleanupTask email = new CleanupTask(3);
        email.setDevice(this);
        email.setBodyPrefix(emailSubject);
        email.send();
    }

    /**
    * update the status flags: clears the <I>clear</I> bits and sets the <I>set</I> bits.
    * A not-monitored device only accepts the set values not-monitored, five and unknown.
    * @see #STATUS_MASK
    */
    void updateStatus(int clear, int set)
    {
        // Read straight from the field instead of through getStatusBits; the two give the same
        // value.
        int value = (int) fields[6].getMaxLength();

        // A device whose status is still unknown accepts no updates at all, so the first status
        // has to be set another way. This also makes the call in delete() do nothing once the
        // status has been cleared.
        if ( (value & STATUS_MASK) == STATUS_UNKNOWN)
        {
            return;
        }

        // don't bother updating if we've been deleted
        if (isDeleted())
        {
            return;
        }

        //make sure when we are bringing out of 'NOT_MONITORED' state we expect to be
        if ((value & STATUS_MASK) == STATUS_NOT_MONITORED)
        {
            // On a not-monitored device the whole set word is compared with the three status
            // values. A set that carries other bits, such as TRACE_FLAG, is refused, so trace and
            // comms state cannot change while the device is not monitored.
            switch ( set )
            {
            case STATUS_NOT_MONITORED:
            case STATUS_FIVE:
            case STATUS_UNKNOWN:

                break;

            default:
                LogWriter.addEntry(21503,
                    "Attempt to Modify Not-Monitored Device: " + toString() + ";  (0x" +
                    NetUtil.toHex(clear, 8) + ", 0x" + NetUtil.toHex(set, 8) + ')');
                return;
            }
        }
        // okay
        // set the flag back into the field value
        ((IntField) fields[6]).setValue( (value & ~clear) | set);
    }

    /** enable or disable trace logging
     * @param flag control for turning trace on or off
     * @return flag showing whether the trace state changed
     */
    boolean setTrace(boolean flag)
    {
        //check if already
        if (flag)
        {
            if ((getStatusBits() & TRACE_FLAG) != 0)
            {
                return (false);
            }

            updateStatus(0, TRACE_FLAG);

            // positive limit is in minutes, negative limit is a count of trace checks
            traceExpiry = Config.getIntValueOrDefault("DeviceTraceLimit", -3);

            if (traceExpiry > 0)
            {
                traceExpiry = (new java.util.Date()).getTime() + traceExpiry * 60 * 1000;
            }

            LogWriter.addEntry(21107,
                "Trace Enabled for " + toString() + ": " +
                ( (traceExpiry > 0) ? (Object) (NetUtil.formatDate(new Date(traceExpiry),
                    NetUtil.dayTime)) : (Object) new Long( -traceExpiry)));

            // adjust if negative set
            if (traceExpiry < 0)
            {
                // The extra step lets the last counted check still count as active: updateTrace
                // adds 1 before it tests for zero.
                --traceExpiry;
            }

            return (true);
        }

        if ((getStatusBits() & TRACE_FLAG) == 0)
        {
            return (false);
        }

        LogWriter.addEntry(21108, "Trace Disabled for " + toString());

        // set new value
        updateStatus(TRACE_FLAG, 0);

        // reset our expiry
        traceExpiry = 0;

        return (true);
    }

    protected String sendHTML(String varName) { return ""; }

    /**
    * prepare a page to allow a user to update device data.
    * @param threadIndex value passed back in the page's 'previous' tag, if not null
    */
    protected String buildModifyPage(String threadIndex)
    {
        StringBuilder buffer = new StringBuilder(1000);
        final String varName = "top.currentDevice";

        buffer.append("<HTML><HEAD>\r\n");
        buffer.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\r\n");
        buffer.append("<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\r\n");
        buffer.append("<TITLE>Hi-Track Monitor: Modify Device</TITLE>\r\n");
        buffer.append("<script language=\"JavaScript\">\r\n");
        buffer.append("<!--\r\n");
        buffer.append("function showDevice()  {\r\n");

        // use escaped text in the instantiation
        buffer.append("" + varName + "= new top.Device( '" + getEscapedField(0) + "','" + getEscapedField(1) + "','" +
        getEscapedField(3) + "' );\r\n");

        if (threadIndex != null)
        {
            buffer.append( varName + FIELD_TAGS[14] + "=\"" + NetUtil.escapeString(threadIndex) + "\";\r\n");
        }
        buffer.append( varName + FIELD_TAGS[13] + '=' + getAddress() + ";\r\n");

        // note the cer code
        int stateBit = getStatusBits() & STATE_MASK;

        // A state with no match keeps its raw masked bits as the index. Index 0 is safe only
        // because STATE_NONE is 0; any other unmatched bit value would be out of range for
        // ENABLE_LABELS.
        for (int i = STATE_VALUES.length - 1; i > 0; i-- )
        {
            if (stateBit == STATE_VALUES[i])
            {
                stateBit = i;
                break;
            }
        }
        buffer.append( varName + FIELD_TAGS[10] + "='" + ENABLE_LABELS[stateBit] + "';\r\n");

        //the enable status
        boolean boolStat = ( (getStatusBits() & STATUS_MASK) != STATUS_NOT_MONITORED);
        buffer.append( varName + FIELD_TAGS[11] + '=' + boolStat + ";\r\n");

        // and the trace status
        boolStat = ( (getStatusBits() & TRACE_FLAG) != 0);
        buffer.append( varName + FIELD_TAGS[12] + '=' + boolStat + ";\r\n");

        // add any optional code which some derived classes may have
        buffer.append( sendHTML(varName));
        buffer.append (varName + ".display();\r\n");
		buffer.append("}\r\n");
        buffer.append("//-->\r\n");

        buffer.append("</SCRIPT></HEAD><BODY onLoad='showDevice()'>\r\n");
        buffer.append("</BODY></HTML>\r\n");

        return (buffer.toString());
    }

    /**
	* Provide information about the storage (I/O) allocations made by this device
	* type.
	*/
    void showStorage2()
    {
        LogWriter.addEntry(21203, (new StringBuffer()).append( "No showStorage() for: " ).append( toString() ).toString());
    }

	/** update the trace value if needed.
	 * @return <CODE>TRUE</CODE> if we are still active. <CODE>FALSE</CODE> if the
	 *  trace is deactivated upon return (reached the expiration).
	 */
    boolean updateTrace()
    {
        // make sure we are still going
        if ((getStatusBits() & TRACE_FLAG) == 0)
        {
            return (false);
        }

        //we are enabled, do we have an end-limit
        if (traceExpiry == 0)
        {
            return (true);
        }

        // a negative expiration counts the remaining checks
        if (traceExpiry < 0)
        {
            // The count rises toward zero, and the check that reaches zero ends the trace below.
            ++traceExpiry;
        }
        else if ( (new Date()).after( new Date(traceExpiry)))
        {
            // A time-based trace that has expired is turned into 0 so that it ends through the
            // same path as a count that has run out.
            traceExpiry = 0;
        }

        // see if we've reached our end
        if (traceExpiry == 0)
        {
            // set new value
            updateStatus(TRACE_FLAG, 0);
            LogWriter.addEntry(21109, "Trace Ended for " + toString());
            return (false);
        }

        return (true);
    }

    /** build and return a string representation of this entry.
    * @see #CODE_ALL_FIELDS
    * @see #getField(int slot)
	* @return a string representation (brief) of this entry
    */
    public String toString() { return (getField( CODE_ALL_FIELDS)); }
}
