/*
 * Lays out the NAS platform report as nested HTML tables: power, temperature and fan tables side
 * by side, then cluster PNode and VNode tables, then an optional system drive table and up to two
 * license tables. Each helper passes writeTable a title, an index list and a table number from 0
 * to 7.
 */
package hds.hitrack.dfmon;

/**
 * Represents the report that is generated for the NAS platform
 */
final class NasPlatformDisplay extends AbstractFibreReport {
    private static final int LOG_CODE_BASE = 90000;
    /**
     * Once read, the value is kept for the life of the class, so a later change to the
     * TitanSystemDrive setting is not seen by this report.
     */
    private static String systemDriveEnabled = null;

    NasPlatformDisplay(HTTPService hs) {
        super(hs, 128);
        title = "Acme High Performance NAS Platform Display";
    }

    NasPlatformDisplay(StringBuffer buffer, FibreDevice fKey) {
        super(buffer, fKey, 128);
        title = "Acme High Performance NAS Platform Display";
    }

    protected void writeDetails() {
        emit("<table><tr><td class=outTable>");
        writePowerTable();
        emit("</td><td class=outTable>");
        writeTemperatureTable();
        emit("</td><td class=outTable>");
        writeFanTable();
        emit("</td></table></p>\n");
        emit("<table><tr><td class=outTable>");
        writeClusterPNodeTable();
        emit("</td><td class=outTable>");
        writeClusterVNodeTable();
        emit("</td></table></p>\n");
        if (systemDriveEnabled == null) {
            systemDriveEnabled = Config.getStringValueOrDefault("TitanSystemDrive", "no");
        }
        // The setting defaults to "no" and matches "yes" in any case.
        if ("yes".equalsIgnoreCase(systemDriveEnabled)) {
            writeSystemDriveTable();
        }
        writeLicenseTables();
    }

    private void writeFanTable() {
        writeTable("Fan Table", new int[]{-1, -2, 2, 3, 4}, 2, true);
    }

    private void writeLicenseTables() {
        int iArray[] = new int[]{1, 3, 4, 5, 6, 7, 8};
        int shortIArray[] = new int[]{1, 3};
        // Each license table is written only when table.sortedKeys has entries for its table
        // number, 6 or 7. Both use the title "License Table"; the second shows only indexes 1 and
        // 3.
        if (table.sortedKeys(6, false).length > 0) {
            writeTable("License Table", iArray, 6, true);
        }

        if (table.sortedKeys(7, false).length > 0) {
            writeTable("License Table", shortIArray, 7, true);
        }
    }

    private void writePowerTable() {
        writeTable("Power Table", new int[]{-1, -2, 2}, 0, true);
    }

    private void writeClusterPNodeTable() {
        writeTable("Cluster PNode Table", new int[]{1, 2, 3, 4}, 3, true);
    }

    private void writeSystemDriveTable() {
        writeTable("System Drive Table", new int[]{1, 2, 3, 4, 5, 6, 7}, 5, true);
    }

    private void writeTemperatureTable() {
        writeTable("Temperature Sensor Table", new int[]{-1, -2, 2, 3}, 1, true);
    }

    private void writeClusterVNodeTable() {
        writeTable("Cluster VNode Table", new int[]{1, 2, 3, 4, 5, 6}, 4, true);
    }
}
