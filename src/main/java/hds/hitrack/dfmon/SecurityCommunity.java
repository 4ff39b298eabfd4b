/*
 * Holds an SNMP v1/v2 read-access entry made of two input fields, a security name and a community
 * ID. An entry is built from both values, from a community ID alone (used for both), or by reading
 * a RandomAccessFile. Every constructor calls initFields first, because all other methods index
 * the fields array. The entry is edited through an HTML table built from each field's
 * getHtmlPrefix, updated from HTTP parameters by updateFrom, and saved by writeTo in the order the
 * file constructor reads.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecurityCommunity implements Field {

    /**
     * These constants index fields, and FIELD_COUNT is also the array size, so a new field needs a
     * constant here and an entry in initFields.
     */
    final static int FIELD_SECURITY_NAME    = 0;
    final static int FIELD_COMMUNITY_ID     = 1;
    final static int FIELD_COUNT            = 2;

    private DataField[] fields;

    SecurityCommunity(String sname, String comID) {
        initFields();
        fields[FIELD_SECURITY_NAME].setValue(sname);
        fields[FIELD_COMMUNITY_ID].setValue(comID);
    }

    SecurityCommunity(String comID) {
        initFields();
        // With only a community ID, the security name defaults to the same value, as the edit
        // page's text states.
        fields[FIELD_SECURITY_NAME].setValue(comID);
        fields[FIELD_COMMUNITY_ID].setValue(comID);
    }

    SecurityCommunity(RandomAccessFile inFile) throws IOException {
        initFields();
        for (int i = 0; i < FIELD_COUNT; i++) {
            // Fields are read in index order, security name then community ID, so the file layout
            // follows the order set in initFields.
            if (fields[i] != null) fields[i].read(inFile);
        }
    }

    /**
     * Create the field handlers for the security name and community ID.
     */
    private void initFields() {
        int fieldNo = 0;
        fields = new DataField[FIELD_COUNT];
        // fieldNo++ fills the slots in the same order as the FIELD_ constants; each field is
        // created with size 40.
        fields[fieldNo++] = new InputField("Security Name", 40);
        fields[fieldNo++] = new InputField("Community ID.", 40);
    }

    static String getHelpText() {
        return "<p>Read Access Control String for SNMP v1,v2 devices"
            +"<br>Specify an example of this group in the SNMP Access ID field "
            +"when adding a Fibre-Channel device if the device uses SNMP v1 or v2."
            +"<br>If the device uses SNMP v3, then see the SNMP v3 group."
            +"</p>";
    }

    public String toHtml() {
       StringBuffer rval = new StringBuffer();
       rval.append("<p>The <strong>Security Name</strong> is used to display this object in all");
       rval.append(" selection lists.");
       rval.append("<br>The <strong>Community ID.</strong> parameter will be used during communication");
       rval.append(" with the device.");
       rval.append("<br>By default, Security Name will be equal to Community ID..</p>");
       rval.append("<p><table border>");
       for (int i = 0; i < FIELD_COUNT; i++) {
           rval.append(fields[i].getHtmlPrefix());
       }
       rval.append("</table></p>\n");
       return rval.toString();
    }

    public String getLabel(int fieldSel) {
        // An out-of-range selector returns an error text instead of throwing.
        if (fieldSel < 0 || fieldSel >= FIELD_COUNT) {
            return ("Invalid Field Select: "+fieldSel);
        }
        return fields[fieldSel].toString();
    }

    public int[] getFieldIndexes() {
        return new int[] { FIELD_SECURITY_NAME, FIELD_COMMUNITY_ID };
    }

    public String[] getFieldNames() {
        String[] fNames = new String[FIELD_COUNT];
        for (int i = 0; i < fNames.length; i++) {
            fNames[i] = fields[i].getName();
        }
        return fNames;
    }

    /**
     * Returns the maximum length the field reports, not its content, or -1 for an out-of-range
     * selector.
     */
    public long getLongValue(int fieldSel) {
        long rval = -1;
        if (fieldSel < 0 || fieldSel >= FIELD_COUNT) {
            new StringBuffer().append("Invalid Field Select: ").append(fieldSel).toString();
            return rval;
        }
        rval = fields[fieldSel].getMaxLength();
        return rval;
    }

    public DataField getField(int fieldNo) {
        // Bounds are checked against the array, so a bad number yields null rather than an
        // exception.
        if (fieldNo < 0 || fieldNo >= fields.length) return null;
        return fields[fieldNo];
    }

    public boolean updateFrom(HTTPService htService) {
        boolean rval = false;
        // Every field is offered the request with no early exit, so both can change in one
        // submission. The result is true if at least one field applied.
        for (int i = 0; i < FIELD_COUNT; i++) {
            if (fields[i] != null) {
                if (fields[i].appliesTo(htService)) {
                    rval = true;
                }
            }
        }
        return rval;
    }

    public void writeTo(RandomAccessFile inFile) throws IOException {
        for (int i = 0; i < FIELD_COUNT; i++) {
            // Each field is written in the same order the constructor reads them.
            if (fields[i] != null) fields[i].write(inFile);
        }
    }

    /**
     * Updates by field number are not applied; the call only logs and leaves both values
     * unchanged, leaving updateFrom as the way to edit.
     */
    public void setValue(int fieldNo, String value) {
        LogWriter.addEntry(600,"(SecurityCommunity) storeField Not Supported");
    }

    public String toString() {
        // Only the security name is shown, as it is the name used for this object in selection
        // lists.
        return "SecurityCommunity: "+fields[FIELD_SECURITY_NAME].toString();
    }

    /**
     * @return Type identifier of object.
     */
    public int getFieldType() {
        return 1;
    }

}
