/*
 * Renders the device display page for an Ef6000Sys system: a FRU table first, then either separate
 * B and H port tables or one general port table. The choice depends on the device type read from
 * field 10 of the system data. Both constructors run init, which takes the system data from the
 * inherited device and caches its type in deviceType. writeDetails relies on that cached value, so
 * with no device the type stays 0 and the single port table path is taken. Port rows come from
 * Es1000Port sub-objects under key 2 and are written through the inherited printTable, writeCell
 * and emit.
 */
package hds.hitrack.dfmon;

/**
 * Display a device's tables.
 */
final class DeviceDisplayPage extends AbstractFibreReport {
    /**
     * Columns for the H port table; column 9 is written as a Blocked flag rather than a raw field
     * value.
     */
    private static final int H_PORT_FIELDS[] = {
            13, 7,
            4, 5,
            6, 9
    };

    /**
     * Columns for the B port table; columns 10, 11 and 12 are written as flag words instead of raw
     * field values.
     */
    private static final int B_PORT_FIELDS[] = {
            13, 7,
            4, 5,
            6,
            10, 11,
            12
    };

    /**
     * Set by init only when a device is present; while it is null, deviceType keeps its default of
     * 0.
     */
    private Ef6000Sys device2;
    private int deviceType;

    DeviceDisplayPage(HTTPService http) {
        super(http, 64);
        init();
    }   //constructor

    DeviceDisplayPage(StringBuffer buf, FibreDevice device) {
        super(buf, device, 64);
        init();
    }   //without http service

    /**
     * Must run after the superclass constructor, since it reads the inherited device field.
     */
    private void init() {
        if (device != null)
            device2 = (Ef6000Sys) device.getSystemData();

        title = "McData Device Display";
        if (device2 != null)
            deviceType = device2.getFieldValue(10);
    }   //init

    @java.lang.Override
    protected void writeDetails() {
        writeFruTable();

        // Type 3 splits ports into B and H tables; every other type, including 0 when no system
        // data was found, uses the single port table.
        if (deviceType == 3)
            writePortTables();
        else
            writePortTable();
    }   //writeDetails

    /**
     * writes a B port table and an H port table
     */
    private void writePortTables() {
        Es1000Port port = null;
        int i = 0, j = 0;
        boolean started = false;
        Object intse = null;
        // Pass j=0 writes B ports and pass j=1 writes H ports; the same sorted port list is
        // scanned on both passes and filtered by isBPort.
        for (
                j = 0; j < 2; j++) {
            started = false;
            Integer ports[] = device2.sortedKeys(2, true);
            final int fields[] = (j == 1 ? H_PORT_FIELDS : B_PORT_FIELDS);
            String titles[] = new String[fields.length];

            for (i = 0; i < ports.length; i++) {
                port = (Es1000Port) device2.getSubObject(2, ports[i]);

                // Skips ports that belong to the other pass, e.g. a B port during the H pass.
                if ((j == 1 && port.isBPort()) ||
                        (j == 0 && !port.isBPort()))
                    continue;

                // The header is built on the first matching port, because the default column
                // titles are taken from that port's field names.
                if (!started) {
                    started = true;
                    int k = 0;

                    for (
                            k = 0; k < titles.length; k++) {
                        switch (fields[k]) {
                            case 9:
                                titles[k] = "Blocked?";
                                break;
                            case 10:
                                titles[k] = "Bypassed?";
                                break;
                            case 11:
                                titles[k] = "Validation?";
                                break;
                            case 12:
                                titles[k] = "LIP On Insertion?";
                                break;
                            default:
                                // Any column outside 9 to 12 takes its title from the first port's
                                // field name, so that port must carry every listed field.
                                titles[k] = port.getFieldValue(fields[k]).name;
                                break;
                        }   //case
                    }   //for k

                    if (j == 0)
                        printTable("B Port Table",
                                titles);
                    else
                        printTable("H Port Table",
                                titles);
                }   //not started

                // Writes one cell per column, in the same order as the titles; flag columns print
                // a word such as BLOCKED or "no", the others the field's value.
                for (
                        int k = 0; k < fields.length; k++) {
                    final int field = fields[k];
                    statusClass = 0;
                    switch (field) {
                        case 9:
                            writeCell(
                                    (port.isBlocked() ? "BLOCKED" : "no"));
                            break;
                        case 10:
                            writeCell(
                                    (port.isBypassed() ? "BYPASSED" : "no"));
                            break;
                        case 11:
                            writeCell(
                                    (port.isValidation() ? "VALIDATION" : "no"));
                            break;
                        case 12:
                            writeCell(
                                    (port.isLipOnInsertion() ? "yes" : "no"));
                            break;
                        default:
                            writeCell(port.getFieldValue(field).value);
                            break;
                    }   //case
                }   //for k

                emit(
                        "</tr>");
            }   //i

            // Closes the table after each pass, whether or not any port matched that pass.
            emit(
                    "</table></p>\n");
        }   //j
    }   //writePortTables

    /**
     * FRU table, with fewer columns for type 3 devices
     */
    private void writeFruTable() {
        final int DEFAULT_FRU_FIELDS[] = {
                2, 3,
                4, 5,
                6
        };

        final int LOW_END_FRU_FIELDS[] = {
                2, 3,
                4
        };

        int fruFields[] = null;
        // Type 3 drops FRU columns 5 and 6 and shows only 2, 3 and 4.
        if (deviceType == 3)
            fruFields = LOW_END_FRU_FIELDS;
        else
            fruFields = DEFAULT_FRU_FIELDS;

        // Passes 0 as the third argument, where the port table passes 1.
        writeTable("FRU (Field Replaceable Unit) Table",
                fruFields, 0, true);
    }   //writeFruTable

    private void writePortTable() {
        final int PORT_FIELDS[] = {
                10, 2,
                3, 4,
                5, 6,
                7, 8,
                9
        };

        // Nine columns, starting with field 10.
        writeTable("Port Table", PORT_FIELDS,
                1, true);
    }   //writePortTable

}   //render device display

//>>>>>  DeviceDisplayPage.java
