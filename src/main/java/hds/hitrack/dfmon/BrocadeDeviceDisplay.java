/*
 * Builds a device report, either for an HTTP request or into a given buffer for one FibreDevice,
 * passing report code 16 to AbstractFibreReport.
 */
package hds.hitrack.dfmon;

final class BrocadeDeviceDisplay extends AbstractFibreReport {
    private static final int LOG_CODE_BASE = 90000;

    BrocadeDeviceDisplay(HTTPService hs) {
        super(hs, 16);
        title = "Brocade Device Display";
    }

    BrocadeDeviceDisplay(StringBuffer buffer, FibreDevice fKey) {
        super(buffer, fKey, 16);
        title = "Brocade Device Display";
    }

    protected void writeDetails() {
        // Tables are written in the order sensor, FRU, port, while the table numbers passed to
        // writeTable are 0, 2 and 1, so the output order does not follow the table number.
        writeSensorTable();
        writeFruTable();
        writePortTable();
    }

    private void writeFruTable() {
        writeTable("FRU Table", new int[]{1, 2, 3, 4, 5, 6, 7, 8}, 2, true);
    }

    private void writeSensorTable() {
        writeTable("Sensor Table", new int[]{1, 2, 3, 4, 5}, 0, true);
    }

    private void writePortTable() {
        writeTable("Port Table", new int[]{9, 3, 4, 5, 6, 7, 8}, 1, true);
    }
}
