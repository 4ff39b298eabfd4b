/*
 * Renders an HTML status page for one fibre device, either looked up by the "ref" request
 * parameter or handed in with an output buffer. The constructors check the device against an
 * expected type code held in bits 0xFF0 of its status bits, and drop it with a logged error when
 * they differ. renderBody drives the page: device and timestamp tables, an optional store dump
 * gated by a feature setting, then the system table, subclass details and a mail-test form, but
 * only once the device has a nonzero date at index 8. writeCell picks each cell's CSS class from
 * the shared statusClass field, which writeTable and writeSystemInfo set per field just before
 * each call.
 */
package hds.hitrack.dfmon;

import java.io.Serializable;

abstract class AbstractFibreReport extends HtmlPageWriter
{
    /**
     * Logged error codes are offsets from this base, so the invalid-reference entry is logged as
     * 90601.
     */
    private static final int BASE_ERROR_CODE = 90000;
    protected FibreDevice device;
    protected SnmpDeviceBase table;
    protected int statusClass;
    /**
     * Parsed from the "ref" parameter by the request constructor; the buffer constructor leaves it
     * at 0, yet renderBody still passes it to writeMailTestForm.
     */
    protected long reference;
    protected String title;
    /**
     * Caches whether the store report is enabled; it stays NOT_SET until renderBody first reads
     * the configuration.
     */
    protected TriState metricsState;
    /**
     * Gates writeSystemInfo in renderBody; both constructors set it to true for a usable device.
     */
    protected boolean valid2;

    /**
     * Lazily resolved class references, filled on first use by TriState.valueOf and
     * TriState.getDeclaringClass.
     */
    static Class triStateClass;
    static Class objectClass;

    AbstractFibreReport(HTTPService request, int deviceType)
    {
        super(request);
        // Long.parseLong throws NumberFormatException when the parameter value is null or not a
        // decimal long.
        reference = Long.parseLong(getParam("ref"));
        device = (FibreDevice) DataStore.getSpecific(reference);
        // A deviceType of 0 skips the check; otherwise status bits 0x123 mask to 0x120, so only
        // deviceType 0x120 keeps the device.
        if( (device != null) && (deviceType != 0) && ((device.getStatusBits() & 0xFF0) != deviceType) )
        {
            device = null;
            // Clearing device makes renderBody print the invalid-reference message instead of the
            // report.
            LogWriter.addEntry(BASE_ERROR_CODE + 601, "(CGI_FibreDisplay) REFERENCE INVALID: " + reference);
        }
        metricsState = TriState.NOT_SET;
        valid2 = true;
    }

    // Builds the report into an existing buffer for an already known device.
    // A null device leaves the report uninitialised.

    AbstractFibreReport(StringBuffer doc, FibreDevice d, int deviceType)
    {
        super(doc);
        device = d;
        if( device != null) {
            // Unlike the request constructor, a deviceType of 0 is not a wildcard here; it matches
            // only devices whose masked bits are zero.
            if( (device.getStatusBits() & 0xFF0) != deviceType )
            {
                device = null;
                // With no numeric reference known, field 0 is logged instead; it is the same field
                // shown as Name in writeDeviceInfo.
                LogWriter.addEntry(BASE_ERROR_CODE + 601, "(CGI_FibreDisplay) REFERENCE INVALID: " + d.getField(0));
            }
            metricsState = TriState.NOT_SET;
            valid2 = true;
        }
    }

    protected void writeCell(String value) {
        // Values 1 to 3 map to good, warn and error classes; 0, as reset in renderBody, or any
        // other value gives a plain cell.
        switch (statusClass) {
            case 1:
                emit("<td class=statusGood>");
                break;
            case 2:
                emit("<td class=statusWarn>");
                break;
            case 3:
                emit("<td class=statusError>");
                break;
            default:
                emit("<td>");
                break;
        }
        emit(cellValue(value) + "</td>" + "\n");
    }

    protected abstract void writeDetails();

    protected void writeDeviceInfo()
    {
        String[] deviceHead =
            {
            "Name",
            "Location",
            "Site ID.",
            "IP Address",
            "Local Interface",
            "Security ID.",
            "Status",
            };
        String[] timeHead =
            {
            "Created",
            "Modified",
            "Last Reported Failure",
            "Last Communication",
            };
        // Address entry 1 supplies the IP and interface columns; this method needs a non-null
        // device, which renderBody guarantees.
        LocalAddressEntry dAdicComp = device.getAddress(1);
        printTable("Device", deviceHead);
        // Cells follow the deviceHead order; Site ID comes from field 3 and Security ID from field
        // 15, while field 2 is not shown.
        emit("<tr><td>"
            + cellValue(device.getField(0))
            + "</td><td>"
            + cellValue(device.getField(1))
            + "</td><td>"
            + cellValue(device.getField(3))
            + "</td><td>"
            + cellValue(dAdicComp.getIpName())
            + "</td><td>"
            + cellValue(dAdicComp.getInterfaceName())
            + "</td><td>"
            + cellValue(device.getField(15))
            + "</td>");
        // The low nibble of the status bits picks the Status cell's class: 1 good, 2 or 5 bad
        // time, 3 not monitored, 4 bad; the cell's text is field 4.
        switch( device.getStatusBits() & 0xF ) {
            case 1:
               emit("<td class=goodStatus>");
               break;
            case 2:
            case 5:
               emit("<td class=badTime>");
               break;
            case 3:
               emit("<td class=notMonitored>");
               break;
            case 4:
               emit("<td class=badStatus>");
               break;
            default:
               emit("<td>");
               break;
        }
        emit(cellValue(device.getField(4)) + "</tr>");
        emit("</table></p>" + "\n");

        printTable("Timestamps", timeHead);
        emit("<tr><td>"
            + NetUtil.formatDate(device.getDate2(9), NetUtil.slashDateTime)
            + "</td><td>"
            + NetUtil.formatDate(device.getDate2(10), NetUtil.slashDateTime)
            + "</td><td>"
            + NetUtil.formatDate(device.getDate2(11), NetUtil.slashDateTime)
            + "</td>");
        // The Last Communication cell gets the not-monitored class under the same nibble value 3
        // used for the Status cell.
        if( (device.getStatusBits() & 0xF) == 3 ) {
            emit("<td class=notMonitored>");
        } else {
            emit("<td>");
        }
        emit(NetUtil.formatDate(device.getDate2(7), NetUtil.slashDateTime)
                + "</td>"
                + "</tr>");
        emit("</table></p>" + "\n");

        // Field 5 holds the trigger text; the whole table is left out when it is null or empty.
        String lastBad = device.getField(5);
        if( (lastBad != null) && (lastBad.length() > 0) ) {
            emit("<p><table border>");
            emit("<tr><th>Last Report Trigger: </th>");
            emit("<td>" + cellValue(lastBad) + "</td>" + "</tr>");
            emit("</table></p>" + "\n");
        }

    } // end writeDeviceInfo()

    /**
     * Returns the same title that renderBody passes to printHeader.
     */
    protected String describe()
    {
        return title;
    }
    

    void renderBody()
    {
        // Resets the cell class so cells written before any field sets it come out plain.
        statusClass = 0;
        if( device != null )
        {
            // table must be loaded here because writeSystemInfo and writeTable read it without a
            // null check.
            table = device.getSystemData();
        }
        printHeader(title);

        if( device == null )
        {
            emit("<p> <strong>LOGIC ERROR!</strong>\n");   // Should not get here!
            emit("<br>Supplied reference was invalid.</p>" + "\n");
        }
        else
        {
            writeDeviceInfo();

            // The status report is only shown when the "featureSet" setting
            // contains the keyword "dismetrics". The setting is read once,
            // while the state is still unset.

            switch( metricsState.getOrdinal() ) {
                case 0:
                    // Runs only while the state is NOT_SET, so later renders reuse the cached
                    // result; a "featureSet" of "x,dismetrics" gives SET_TRUE and falls into case
                    // 1, while the default "" gives SET_FALSE.
                    metricsState = Config.getStringValueOrDefault("featureSet", "").indexOf("dismetrics") >= 0 ? TriState.SET_TRUE : TriState.SET_FALSE;
                    if( metricsState == TriState.SET_FALSE)  {
                        break;
                    }
                    // Intentional Fallthrough
                case 1:
                    emit(device.store.toHtml());
                    break;
                default:
                    // Display nothing
                    break;
            }

            // A zero time at date index 8 means no successful query yet, so system info, details
            // and the mail form are all skipped.
            if( device.getDate2(8).getTime() != 0 )   // Skipped if never successfully queried
            {
                if( valid2 )
                {
                    writeSystemInfo();
                }
                writeDetails();

                // The Send-Mail-Test form is built around the reference number.
                // I.E. It operates on a single existing host/alarm entry
                // that is (potentially) being displayed just above it.
                writeMailTestForm(reference);
            }
        }
        emit("<hr>" + "\n");
        emit("</body></html>");
    } // end renderBody()

    protected void writeTable(String caption, int[] colNumArray, int type, boolean dspEmpty) {
        Integer[]              keys;         // Numeric keys to subobject instances
        FibreSubObject         subObj;
        FieldSnapshot          field;
        boolean                worthy;

        // An empty key list produces a "No ... Entries" message and no table at all.
        keys = table.sortedKeys(type, true);  // fetch keys in natural order
        if(keys.length < 1 ) {
            emit("<p><strong>No " + caption + " Entries.</strong></p>" +"\n");
            return;  // from this method
        }

        // Column captions come from the field names of the first subobject, so they are read once
        // for the whole table.
        subObj = table.getSubObject(type, keys[0]);
        String[] colTitles = new String[colNumArray.length];  // colTitles holds the captions of the requested table columns
        // Derive the title (from the field name descriptor) for desired columns
        for(int i = 0 ; i < colNumArray.length ; i++ )
        {
            colTitles[i] = subObj.getFieldValue(colNumArray[i]).name;
        }
        // Begin the actual table output
        printTable(caption, colTitles);

        for( int i = 0; i < keys.length; i++ )
        {
            subObj = table.getSubObject(type, keys[i]);
            // A null subobject ends the table at that row; any remaining keys are not printed.
            if( subObj == null ) break;
            // With dspEmpty true every row is printed; otherwise a row needs at least one
            // requested column whose value is non-blank after trimming, so values " " and "" alone
            // skip the row.
            worthy = dspEmpty;
            for(int j = 0; (j < colNumArray.length) && !worthy ; j++ ) {
                if( subObj.getFieldValue(colNumArray[j]).value.trim().length() > 0 ) { worthy = true; }
            }
            if( worthy ) {
                emit("<tr>");
                for( int jx = 0; jx < colNumArray.length; jx++ )
                {
                    field = subObj.getFieldValue(colNumArray[jx]);
                    // Each field's type colours its own cell; after the loop statusClass keeps the
                    // last column's type.
                    statusClass = field.type;
                    writeCell(field.value);
                }  // end for(inner loop)
                emit("</tr>");
            } // end if(worthy)
        } // end for(outer loop)
        emit("</table></p>" + "\n");
    } // end writeTable()

    private void writeSystemInfo() {
        FieldSnapshot field;
        emit("<p><table border><caption><strong>System</strong></caption>");
        emit("<tr><th>Field Name</th><th>Value</th></tr>" );
        // getFieldValue(-5) serves as the count of system fields; null field views are skipped
        // rather than ending the loop.
        for( int j = 0; j < table.getFieldValue(-5); j++ ) {
            field = table.getFieldView(j);
            if (field == null)
                continue;

            emit("<tr><th>"  + field.name + "</th>");
            statusClass = field.type;
            // The "Up Time" row shows describeField(j) in place of the raw field value.
            if( field.name.equals("Up Time"))
            {
                writeCell(table.describeField(j));
            }
            else
                writeCell(field.value);
            emit("</tr>");
        }
         emit("</table></p>" + "\n");
    } // end writeSystemInfo()


    // Resolves a class by name for the cached class references above.

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // Wraps the checked exception in a NoClassDefFoundError carrying the cause, so callers
            // need no try block.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

/**
 * Three fixed constants compared by identity; ordinals 0 to 2 drive the switch in renderBody.
 */
final static class TriState implements Serializable, Comparable {
        public static final TriState NOT_SET = new TriState ("notSet",  0);
        public static final TriState SET_TRUE = new TriState ("setTrue",  1);
        public static final TriState SET_FALSE = new TriState ("setFalse", 2);
        private static final TriState[] VALUES = { NOT_SET, SET_TRUE, SET_FALSE };

        protected final Object clone() throws CloneNotSupportedException { throw new java.lang.CloneNotSupportedException();} 
        /**
         * Orders by ordinal difference, so NOT_SET compared with SET_FALSE gives -2.
         */
        public int compareOrdinal(TriState rhs) { return ordinal - rhs.ordinal; }
        public final boolean equals(Object o) { return this == o; }
        public final Class getDeclaringClass() {
            Class clazz = getClass();
            Class superclass = clazz.getSuperclass();
            // Returns the class itself when its direct superclass is Object, otherwise that
            // superclass.
            return superclass == (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass) ? clazz : superclass;
        }
        public final int hashCode() {
            return System.identityHashCode(this);
        }
        public final String getName() { return name; }
        public final int getOrdinal() { return ordinal; }

        public static TriState valueOf(String value) {
            // The resolved class is cached in triStateClass after the first call.
            return (TriState) (Object) Enum.valueOf(triStateClass == null
                    ? (triStateClass = classForName("hds.hitrack.dfmon.CGI_FibreDisplay$TriState"))
                    : triStateClass, value);
        }

        public static final TriState[] values() {
            // Returns a copy, so callers cannot reorder or replace the shared VALUES array.
            return (TriState[]) VALUES.clone();
        }

        public int compareTo(Object o) {
            return (compareOrdinal((TriState) o));
        }

        // produces the "user-friendly" strings
        public String toString() { return name; }

        private TriState(String name, int ordinal) {
            this.ordinal = ordinal;
            this.name = name;
        }
        private final String name;
        private final int ordinal;
    } // end TriState
} // end AbstractFibreReport
