package hds.hitrack.dfmon;

/**
 * Report listing details of a NetApp device.
 */

final class NetAppDeviceDisplay extends AbstractFibreReport {

    private static final int DEFAULT_TIMEOUT = 90000;

    /**
     * Construct NetAppDeviceDisplay from HTTPService object.
     * Description==>>Construct NetAppDeviceDisplay from HTTPService object.
     */
    NetAppDeviceDisplay(HTTPService service) {
        // The 80 is passed unchanged to the superclass constructor.
        super(service, 80);
        title = "NetApp Device Display";
        valid2 = false;
    }

    /**
     * Construct NetAppDeviceDisplay for a device.
     * Description==>>Construct NetAppDeviceDisplay for a device.
     */
    NetAppDeviceDisplay(StringBuffer buffer, FibreDevice device) {
        super(buffer, device, 80);
        title = "NetApp Device Display";
        valid2 = false;
    }

    /**
     * Add auto support table.
     * Description==>>Add auto support table.
     */
    private void addAutoSupportTable() {
        // Each entry is a field index into table, paired by position with names; both arrays must
        // have equal length.
        int indexes[] = {
            1, 3,
            2, 0
        };
        String names[] = {"Status", "Detail", "Successful Count", "Failed Count"};
        addTable("Auto Support", names, indexes);
    }

    /**
     * Add clustered failover table.
     * Description==>>Add clustered failover table.
     */
    private void addClusteredFailoverTable() {
        String names[] = {
            "Setting", "State", "Cannot Takeover?", "Partner Status", "Partner Name", "Partner Sys ID.", "Interconnect Status", "Last Update"
        };
        int indexes[] = {
            5, 7,
            6, 22,
            23, 24,
            4, 17
        };
        // Used when field 5 equals 1, so only the Setting row is shown and the remaining failover
        // rows are left out.
        int indexes2[] = {5};

        if (table.getFieldValue(5) == 1L)
            addTable("Clustered Failover", names, indexes2);
        else
            addTable("Clustered Failover", names, indexes);
    }

    /**
     * Write table bodies.
     * Description==>>Write table bodies.
     */
    protected void writeDetails() {
        addProductTable();
        addMiscTable();
        addClusteredFailoverTable();
        addEnvironmentTable();
        addAutoSupportTable();
    }

    /**
     * Add environment table.
     * Description==>>Add environment table.
     */
    private void addEnvironmentTable() {
        int indexes[] = {
            21, 11,
            13, 12,
            25
        };
        String names[] = {
            "Over Temperature?", "Failed Fans Count", "Failed Fans Detail",
            "Failed Power Supply Count", "Failed Power Supply Detail"
        };
        addTable("Environment", names, indexes);
    }

    /**
     * Add miscellaneous table.
     * Description==>>Add miscellaneous table.
     */
    private void addMiscTable() {
        int indexes[] = {
            15, 16, 20
        };
        String names[] = {
            "Global Status", "Global Detail", "NVRAM Status"
        };
        addTable("Miscellaneous", names, indexes);
    }

    /**
     * Add a table built from supplied index array.
     * Description==>>Add a table built from supplied index array.
     */
    private void addTable(String name, String names[], int indexes[]) {
        printTable(name, new String[] {
                             "Field Name", "Value"
                         });

        for (int i = 0; i < indexes.length; ++i) {
            emit("<tr><td>" + names[i] + "</td>");
            FieldSnapshot snapshot = table.getFieldView(indexes[i]);
            // statusClass is set before writeCell so each value cell takes the status type of its
            // own field.
            statusClass = snapshot.type;
            writeCell(snapshot.value);
            emit("</tr>");
        }

        emit("</table></p>\n");
    }

    /**
     * Add product table.
     * Description==>>Add product table.
     */
    private void addProductTable() {
        int indexes[] = {
            29, 26, 28,
            19, 14
        };
        String names[] = {
            "Version", "System ID.", "Vendor", "Model", "Firmware"
        };
        addTable("Product", names, indexes);
    }

}
