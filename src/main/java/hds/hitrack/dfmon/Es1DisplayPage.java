/*
 * Builds the report page for a device's tables. writeDetails first handles a posted Start request,
 * then writes four tables through the parent's writeTable. When no output buffer is in use, it
 * also writes a form showing the log transfer status with a Start button. A POST whose Start
 * parameter equals "start" asks the device's system data to begin collection before any table is
 * written.
 */
package hds.hitrack.dfmon;

final class Es1DisplayPage extends AbstractFibreReport {

    static private final int ERROR_BASE = 90000;

    Es1DisplayPage(HTTPService htService) {
        super(htService,368);
        title = "Hitachi Data Discovery Suite (ES1) Display";
        this.valid2 = false;
    }

    /**
     * Variant that renders into a supplied buffer for a given device instead of for a live HTTP
     * client.
     */
    Es1DisplayPage(StringBuffer buffer, FibreDevice dev) {
        super(buffer,dev,368);
        title = "Hitachi Data Discovery Suite (ES1) Display";
        this.valid2 = false;
    }

    /**
     * Redefines the parent class implementation to write out the details
     * of the device's HDDS_ES1 tables.
     */
    protected void writeDetails() {
       // Only a POST can trigger a start. httpService is tested first because it may be null.
       if (httpService != null && httpService.getHttpCmd().equalsIgnoreCase("post")) {
           handleStart();
       }
       addStatusTable();
       addServerTable();
       addStorageTable();
       addMessageTable();
       // The Start form is written only when no output buffer is in use.
       if (buffer == null) addTransferLog();
    }

    private void addMessageTable() {
        // Each writeTable call passes a caption, the column numbers to show and a table number: 0
        // status, 1 server, 2 storage, 3 message.
        writeTable("Message Table",new int[] { 1, 2, 3, 4, 5, 6, 8}, 3, true);
    }

    private void handleStart() {
        String cmd = getParam("Start");
        // A POST without a Start parameter starts nothing; the value is matched without regard to
        // case.
        if (cmd == null) return;
        if (cmd.equalsIgnoreCase("start")) {
            // The cast requires this device's system data to be a HddsEs1Sys, or a
            // ClassCastException is thrown.
            HddsEs1Sys systemData = (HddsEs1Sys)device.getSystemData();
            systemData.beginCollection();
        }
    }

    private void addServerTable() {
        writeTable("Server Table",new int[] { 1, 2, 3, 4 }, 1, true);
    }

    /**
     * Display the start button if transfers can be started.
     */
    private void addTransferLog() {
        emit("<form method=post action=\"CGI-HDDSES1DISPLAY\">\n");
        emit("<input type=\"hidden\" name=\"ref\" value=\""+device.getReferenceNumber()+"\">\n");
        emit("<p><table border><caption><strong>Transfer Log File</strong></caption>");
        emit("<tr> <th>Start</th> <th>Log Fetch Status</th> <tr>\n");

        // Pseudo-fields -11 and -12 of the table supply the transfer status and its detail text.
        String status = table.describeField(-11);
        String details = table.describeField(-12);
        // An active or pending transfer shows "Started" in place of the button, so a second start
        // cannot be submitted from this page.
        boolean available = status.equalsIgnoreCase("active") || status.equalsIgnoreCase("pending");

        emit("<tr><td>");
        if (!available) {
            emit("<input type=\"submit\" name=\"Start\" value=\"Start\">");
        } else {
            emit("Started");
        }
        emit("</td><td");
        String attrName = null;
        if (status.equalsIgnoreCase("active")) {
            attrName = "statusWarn";
        } else if (status.equalsIgnoreCase("pending")) {
            attrName = "statusWarn";
        } else if (status.equalsIgnoreCase("complete")) {
            attrName = "statusGood";
        } else if (status.equalsIgnoreCase("failed")) {
            attrName = "statusError";
        }

        // An unrecognized status gets no style class and its details are blanked. For example,
        // status "idle" prints only "idle" followed by two spaces.
        if (attrName == null) {
            emit(">");
            details = "";
        } else {
            emit(" class="+attrName+'>');
        }
        emit(status+"  "+details);
        emit("</td></tr>\n");
        emit("</table></p>\n\r\n");
        emit("</form>\n");
    }

    private void addStatusTable() {
        writeTable("Status Table",new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, 0, true);
    }

    private void addStorageTable() {
        writeTable("Storage Table",new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 2, true);
    }

}
