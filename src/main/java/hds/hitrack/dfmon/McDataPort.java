/*
 * Holds one FC switch port as a record of FIELD_COUNT data fields, kept in DataStore and attached
 * to a McdNishanSys parent through the parent id in PARENT_FIELD. A port is either created new,
 * which allocates space and writes a record under the DataStore lock, or read back from a
 * RandomAccessFile. Both paths build the field array with createFields and then call finishInit.
 * Reports, XML output and management-station updates all work on the fields array, with
 * DISPLAY_FIELDS choosing the output columns and PORT_DEFS mapping an OID to a field index.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An FC Switch Port.
 */
final class McDataPort extends FibreSubObject {
    private static final int TIMEOUT = 52000;

    /**
     * Each field index is one more than the last, so inserting a field shifts every later one and
     * FIELD_COUNT (12) follows automatically.
     */
    static final int INDEX_FIELD = 0;
    static final int PARENT_FIELD = INDEX_FIELD + 1;
    static final int TYPE_FIELD = PARENT_FIELD + 1;
    static final int CONNECTOR_FIELD = TYPE_FIELD + 1;
    static final int ADMIN_STATUS_FIELD = CONNECTOR_FIELD + 1;
    static final int OPER_STATUS_FIELD = ADMIN_STATUS_FIELD + 1;
    static final int OPERATION_FIELD = OPER_STATUS_FIELD + 1;
    static final int NAME_FIELD = OPERATION_FIELD + 1;
    static final int NEGOTIATION_FIELD = NAME_FIELD + 1;
    static final int AUTO_AGGREGATION_FIELD = NEGOTIATION_FIELD + 1;
    static final int CONFIGURED_SPEED_FIELD = AUTO_AGGREGATION_FIELD + 1;
    static final int ACTUAL_SPEED_FIELD = CONFIGURED_SPEED_FIELD + 1;
    static final int FIELD_COUNT = ACTUAL_SPEED_FIELD + 1;

    private static final String TYPE_NAMES[] = {
            "Other", "Gigabit Ethernet Trunk", "Gigabit Ethernet Port", "FC Auto", "FC FL",
            "FC F", "FC ISL", "Gigabit Ethernet L3", "Gigabit Ethernet Trunk with COS", "Gigabit Ethernet with COD",
            "R_Port Inter-FC switch", "iFCP WAN Link", "iSCSI", "iFCP and iSCSI", "iFCP L3",
            "ISCSI L3", "iFCP and iSCSI L3", "FC Private Loop", "reserved", "reserved",
            "reserved", "Fast E'net Trunk", "Fast E'net", "Fast E'net L3", "Fast E'net Trunk with COS",
            "Fast E'net with COS", "Fast E'net with iFCP WAN", "Fast E'net with iSCSI", "Fast E'net with iFCP and iSCSI", "Fast E'net with iFCP L3",
            "Fast E'net with iSCSI L3", "Fast E'net with iFCP and iSCSI L3"
    };

    private static final String CONNECTOR_NAMES[] = {
            "Empty", "Fibre SW", "Fibre LW", "High Speed Serial", "RJ45",
            "Other", "High Speed Serial 2"
    };

    /**
     * The null in slot 0 of this table and the next two leaves value 0 without a name; named
     * values start at 1.
     */
    private static final String ADMIN_STATUS_NAMES[] = {
            null, "Enable", "Disable"
    };

    private static final String OPER_STATUS_NAMES[] = {
            null, "Up", "Down", "No Signal", "Waiting For Reset", "In Transition",
            "Down (Disabled)"
    };

    private static final String OPERATION_NAMES[] = {
            null, "Reset", "LIP Enable", "Fair Enable", "Fair Disable"
    };

    private static final String NEGOTIATION_NAMES[] = {
            "Not Available", "Enable", "Disable"
    };

    /**
     * Holds one entry per OPER_STATUS_NAMES entry and is passed to the EnumField together with it,
     * so both arrays must keep the same length (7).
     */
    private static final int OPER_STATUS_VALUES[] = {
            2, 1, 3, 4, 2, 4, 4
    };

    /**
     * Lists every field except PARENT_FIELD, in index order; used for XML output.
     */
    private static final int DISPLAY_FIELDS[] = {
            INDEX_FIELD, TYPE_FIELD, CONNECTOR_FIELD, ADMIN_STATUS_FIELD,
            OPER_STATUS_FIELD, OPERATION_FIELD, NAME_FIELD, NEGOTIATION_FIELD,
            AUTO_AGGREGATION_FIELD, CONFIGURED_SPEED_FIELD, ACTUAL_SPEED_FIELD
    };

    private static final String PORT_LABEL = "Port";

    /**
     * OID root under the McdNishanSys system definition, with the port table beneath it.
     */
    static final OidNode ROOT_DEF = new OidNode(McdNishanSys.SYS_DEF, 1);
    static final OidNode PORT_DEF = new ChildMap(ROOT_DEF, 1);

    /**
     * Maps OID columns 1 to 14 to field indexes; the entries with negative numbers (columns 1, 7,
     * 9 and 13) name no index of the fields array.
     */
    static final OidNode PORT_DEFS[] = {
            new OidEntry(PORT_DEF, 1, -2),
            new OidEntry(PORT_DEF, 2, TYPE_FIELD),
            new OidEntry(PORT_DEF, 3, CONNECTOR_FIELD),
            new OidEntry(PORT_DEF, 4, ADMIN_STATUS_FIELD),
            new OidEntry(PORT_DEF, 5, OPER_STATUS_FIELD),
            new OidEntry(PORT_DEF, 6, OPERATION_FIELD),
            new OidEntry(PORT_DEF, 7, -8),
            new OidEntry(PORT_DEF, 8, NAME_FIELD),
            new OidEntry(PORT_DEF, 9, -10),
            new OidEntry(PORT_DEF, 10, NEGOTIATION_FIELD),
            new OidEntry(PORT_DEF, 11, AUTO_AGGREGATION_FIELD),
            new OidEntry(PORT_DEF, 12, CONFIGURED_SPEED_FIELD),
            new OidEntry(PORT_DEF, 13, -14),
            new OidEntry(PORT_DEF, 14, ACTUAL_SPEED_FIELD)
    };

    McDataPort(int number, long id) {
        super('\u0095');
        // Space lookup, field setup and the record write all run under the shared DataStore lock,
        // so nothing else can use the DataStore lock between findSpace and writeRecord.
        synchronized (DataStore.lock) {
            address = DataStore.findSpace(flags);
            createFields();
            ((LongField) fields[PARENT_FIELD]).setValue(id);
            ((IntField) fields[INDEX_FIELD]).setValue(number);
            DataStore.writeRecord(this);
        }
        finishInit();
        // The parent is found by the id just stored in PARENT_FIELD, read back as a number through
        // getMaxLength.
        parent = (McdNishanSys) DataStore.getSpecific(fields[PARENT_FIELD].getMaxLength());
    }   //constructor

    /**
     * Reads every field from the current file position, so the caller must first place raf at this
     * record.
     */
    McDataPort(RandomAccessFile raf) throws IOException {
        super('\u0095');
        createFields();
        DataField.readAll(fields, raf);
        finishInit();
    }   //port

    /**
     * Must follow field population, because name and number are taken from the index field.
     */
    private void finishInit() {
        name = toString();
        number = ((IntField) fields[INDEX_FIELD]).getValueObject();
        slot = 4;
    }   //finishInit

    private void createFields() {
        fields = new DataField[FIELD_COUNT];
        IntField intField = new IntField("Index");
        intField.setOffset(-1);
        fields[INDEX_FIELD] = intField;
        fields[PARENT_FIELD] = new LongField("Parent");
        fields[TYPE_FIELD] = new EnumField("Type", TYPE_NAMES);
        fields[CONNECTOR_FIELD] = new EnumField("Connector", CONNECTOR_NAMES);
        fields[ADMIN_STATUS_FIELD] = new EnumField("Admin Status", ADMIN_STATUS_NAMES);
        fields[OPER_STATUS_FIELD] = new EnumField("Oper Status", OPER_STATUS_NAMES,
                OPER_STATUS_VALUES);
        fields[OPERATION_FIELD] = new EnumField("Operation", OPERATION_NAMES);
        fields[NAME_FIELD] = new InputField("Name", 32);

        fields[NEGOTIATION_FIELD] = new EnumField("Negotiation", NEGOTIATION_NAMES);
        fields[AUTO_AGGREGATION_FIELD] = new EnumField("Auto Aggregation", NEGOTIATION_NAMES);
        fields[CONFIGURED_SPEED_FIELD] = new IntField("Configured Speed");
        fields[ACTUAL_SPEED_FIELD] = new IntField("Actual Speed");
    }   //createFields

    /**
     * Before reporting, a port whose operational and admin status are both 2 (Down and Disable)
     * has its operational status set to 6, Down (Disabled); the new value stays in the field after
     * the report.
     */
    void writeTo(ReportBuilder builder) {
        if (
                fields[OPER_STATUS_FIELD].getMaxLength() == 2L &&
                        fields[ADMIN_STATUS_FIELD].getMaxLength() == 2L)
            //a down port that is disabled is shown as "Down (Disabled)"
            ((EnumField) fields[OPER_STATUS_FIELD]).setValue(6);

        super.writeTo(builder);
    }   //writeTo

    @java.lang.Override
    void onAdded() {
        // Resolves the parent again from the stored id, then registers this port with it under 4,
        // the same value finishInit puts in slot.
        parent = (McdNishanSys) DataStore.getSpecific(fields[PARENT_FIELD].getMaxLength());
        parent.addSubObject(4, this);
    }   //onAdded

    /**
     * Wraps the XML of each DISPLAY_FIELDS field in a single Port element.
     */
    String toXmlBody() {
        StringBuffer buf = new StringBuffer(1000);
        buf.append("<" + PORT_LABEL + ">\r\n");
        for (int i = 0; i < DISPLAY_FIELDS.length; i++) {
            buf.append(NetUtil.toXml(fields[DISPLAY_FIELDS[i]]));
        }
        buf.append("</" + PORT_LABEL + ">\r\n");
        return buf.toString();
    }

    byte[] getBytes2() {
        return null;
    }   //getBytes2

    /**
     * builds a report of this object's fields
     *
     * @param type the specific reporting required
     */
    static String renderReport(int type) {
        McDataPort port = null;
        try {
            // A port built from a null file serves only for its field layout; any exception leaves
            // port null, and the message below is returned.
            port = new McDataPort(null);
        } catch (Exception ex) {
        }

        if (port == null)
            return "<p>No McData/Nishan Port (McdNishanPort) object!</p>\n";

        // Type 0 gives the HTML data-store layout and type 1 the XML report; any other type
        // returns a Bad Type paragraph.
        switch (type) {
            case 0:
                return DataField.layoutHtmlDataStore(
                        port.fields, port.getKey(), "McData/Nishan Card");
            case 1:
                return DataField.layoutXmlReport(port.fields, DISPLAY_FIELDS, PORT_LABEL, "Report");
        }   //
        return new StringBuffer().append("<p>Bad Type: ").append(type).append("</p>\n").toString();
    }   //report

    /**
     * management station wants to change an item value
     *
     * @param oid     the whole OID
     * @param code    the new value
     * @param offsets used to locate the field
     * @return whether to update filesystem
     */
    boolean setFieldValue(int oid[], String code, int offsets[]) {
        final int field = OidNode.indexOf(oid, PORT_DEFS, offsets);
        // A negative result is made positive and appended to the port table OID (e.g. -8 gives the
        // PORT_DEF OID followed by .8); this is stored in the parent's communityString, no field
        // changes and false is returned.
        if (field < 0) {
            //indicates a bad value
            parent.communityString = new StringBuffer()
                    .append(PORT_DEF.toOid()).append('.').append(field * -1).toString();
            return false;
        }   //bad

        // Marks the port changed before the new value is parsed into the field.
        modified = true;
        fields[field].setValue(code);
        // Returns false only when the field equals the index of the last PORT_DEFS entry, so an
        // update to that column asks for no filesystem update.
        return field != PORT_DEFS[PORT_DEFS.length - 1].getIndex();
    }   //setFieldValue

    /**
     * Builds the label from the index field's text; finishInit stores the result as the port name.
     */
    public String toString() {
        return new StringBuffer().append(PORT_LABEL).append(" [").append(fields[INDEX_FIELD]).append("]").toString();
    }   //toString

}   //FC Switch Port

//>>>>>  McDataPort.java
