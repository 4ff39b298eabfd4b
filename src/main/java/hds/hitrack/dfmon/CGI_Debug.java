/*
 * Serves a debug/trace settings page and applies the settings posted back from it. renderBody
 * first calls applyDebugFlags, which acts only when the request carries PROCESS=PROCESS. It turns
 * each section parameter equal to "on" into that section's bit, and when the resulting mask
 * differs from the DebugFlags config item it stores the mask, passes it to Config.setDebugFlags
 * and rewrites the config file. The page then embeds the section weights and names as script
 * arrays for browser-side checks, and writes a checkbox per listed section, pre-checked from
 * Config.hasFlag.
 */
package hds.hitrack.dfmon;

import java.util.Date;

final class CGI_Debug extends HtmlPageWriter {
    /**
     * Parallel to SECTION_FLAGS and SECTION_WEIGHTS: index i gives one section's form parameter
     * name, bit and weight. All three hold 11 entries, so a loop over one array's length indexes
     * the others in step.
     */
    private static final String [] SECTION_NAMES
        = new String [] {"GENERAL", "CALLHOME", "HTTP", "MONITOR", "DATASTORE",
            "SMTP", "SNMP", "SERIAL", "JLFILTERS", "SCRIPT", "SOFTMON"};

    /**
     * Each section has its own bit, so checked sections OR together without overlap; for example
     * GENERAL and HTTP checked give 1 | 4 = 5.
     */
    private static final int [] SECTION_FLAGS
        = new int [] {1, 2,
              4, 8,
              16, 32,
              64, 128, 256,
              512, 4096};

    private static final int [] SECTION_WEIGHTS
        = new int [] {10, 20, 60, 30, 60, 10, 70, 75, 80, 80, 20};

    /**
     * Tri-state so the FeatureSet lookup runs once: notSet until the first page object is built,
     * then Set or Reset for the life of the class.
     */
    private static enum WeightSet { notSet, Set, Reset };
    private static WeightSet weightSet = WeightSet.notSet;
    private static Date EPOCH = new Date(0);

    CGI_Debug(HTTPService service) {
        super(service);
        // Set when the FeatureSet value contains "traceweight" in any letter case; renderBody then
        // emits 1 for every weight instead of the SECTION_WEIGHTS values.
        if (weightSet == WeightSet.notSet ) {
            if (Config.getStringValueOrDefault("FeatureSet", "")
                    .toLowerCase().indexOf("traceweight") >= 0)
                weightSet = WeightSet.Set;
            else weightSet = WeightSet.Reset;
        }
    }

    /**
     * The checkbox is named after the section, so a checked box posts under that name with the
     * browser's default value "on", which applyDebugFlags tests. The third argument is the visible
     * label, and labelCode is the bit tested to pre-check the box.
     */
    private void writeCheckbox(int labelCode, String labelString, String notUsed) {
        emit("<p><strong><input type=\"checkbox\" name=\"" + labelString + "\"");
        emit(" onChange=\"top.localWeight(this,weights,names)\"");
        if (Config.hasFlag(labelCode))
            emit(" checked>");
        else emit(" >");
        emit("</input>" + notUsed + "</strong>\n");
    }

    private void applyDebugFlags() {
        // A request without the hidden PROCESS field, such as a plain page view, leaves the flags
        // untouched.
        if (!"PROCESS".equals(getParam("PROCESS"))) return;
        int newFlags = 0;
        for (int testC = 0;testC < SECTION_NAMES.length;testC++) {
            String testParam = getParam(SECTION_NAMES[testC]);
            if ((null != testParam) && testParam.equalsIgnoreCase("on"))
                newFlags |= SECTION_FLAGS[testC];
        }
        int oldFlags;
        ConfigItem flagField = null;
        try {
            flagField = (ConfigItem)Config.getItem("DebugFlags");
            // Stored flags are read back from the item's display text. Text that is not an integer
            // counts as 0, so any non-zero new mask is then written, while an all-unchecked form
            // still matches and returns; if the item can't be fetched nothing changes.
            oldFlags = Integer.parseInt(flagField.getDisplayText());
        } catch(CodedException CE) {
            return;
        } catch(NumberFormatException NFE) {
            oldFlags = 0;
        }
        // Equal masks return here, so the config file is rewritten only when at least one bit
        // flips.
        if (newFlags == oldFlags) return;
        flagField.setValue(String.valueOf(newFlags));
        try {
            flagField.setValue(newFlags);
        } catch(Exception E) {
            // ignore all exceptions
        }
        Config.setDebugFlags(newFlags);
        Config.rewriteConfigFile();
    }

    protected String describe() { return "Debug/Trace"; }

    void renderBody() {
        // The page is written only when checkUser(256) passes.
        if (!checkUser(256)) return;
        // Runs before any output, so settings from a submitted form are stored before the
        // checkboxes are drawn from Config.hasFlag.
        applyDebugFlags();
        httpService.responseCode(200);
        emit("\r\n");
        emit("\n<html><head>\n");
        emit("<script type=\"text/javascript\">\n");
        emit("  <!--\n");
        emit("    var weights = new Array( ");
        // Emits for example "10, 20, 60, ..." from SECTION_WEIGHTS, or "1, 1, ..." when weightSet
        // is Set; a comma precedes every element but the first.
        for (int loopC = 0; loopC < SECTION_WEIGHTS.length; loopC++) {
            if (loopC > 0) emit(", ");
            if (weightSet == WeightSet.Set)
                emit("1");
            else emit(String.valueOf(SECTION_WEIGHTS[loopC]));
        }
        emit(" );\n");
        emit("    var names   = new Array( ");
        for (int loopC = 0; loopC < SECTION_NAMES.length; loopC++) {
            if (loopC > 0) emit(", ");
            emit("\"" + SECTION_NAMES[loopC] + "\"");
        }
        emit(" );\n");
        emit("  //-->\n");
        emit("</script>\n");
        emit("<title>Hi-Track Monitor:Debug / Trace Settings");
        emit("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");

        emit("<h3>Debug / Trace Settings</h3>\n");
        emit("<p>All debug/trace options should be disabled for normal use.\n");
        emit("Each option should be enabled only when requested by HDS Technical Support.\n");
        emit("Output from the debug/trace calls is output to the regular log files.</p>\n");
        // On submit the browser calls top.checkWeight with the form and both arrays and posts only
        // if it returns true; the hidden PROCESS field below is what makes applyDebugFlags act on
        // the post.
        emit("<FORM METHOD=\"POST\" ACTION=\"/CGI-DEBUG\" onSubmit=\"return top.checkWeight(this,weights,names)\">\n");
        emit("<INPUT TYPE=\"HIDDEN\" NAME=\"PROCESS\" VALUE=\"PROCESS\"></INPUT>\n");

        writeCheckbox(SECTION_FLAGS[0], SECTION_NAMES[0], "General");
        emit("<br><ul>\n<li> Main-Thread activity."
                + "\n<li> 'Expired' file deletion."
                + "\n<li> Configuration.\n</ul></p>\n");

        writeCheckbox(SECTION_FLAGS[1], SECTION_NAMES[1],
                "Transport Activity");
        emit("<br><ul>"
                + "\n<li> All transport activity (fault reporting or daily reports)."
                + "<li> FTP transport, or"
                + "<li> Dial-Up transport.</ul></p>\n");

        writeCheckbox(SECTION_FLAGS[2], SECTION_NAMES[2],
                "HTTP Server Actvity");
        emit("<br>HTTP Server activity, including 'CGI's\n<ul>\n"
                + "<li>All data received by the server.\n"
                + "<li>All data transmitted by the server.\n"
                + "<li>Processing details.\n</ul></p>\n");

        writeCheckbox(SECTION_FLAGS[3], SECTION_NAMES[3], "DF Monitor");
        emit("<br>Additional log entries for DF Storage products.\n</ul></p>\n");

        writeCheckbox(SECTION_FLAGS[4], SECTION_NAMES[4], "Data Store");
        emit("<br>Data transfers to/from the Data-Store.</p>\n");

        writeCheckbox(SECTION_FLAGS[5], SECTION_NAMES[5], "Email Interface");
        emit("<br>Activity between this monitor and the Email server.</p>\n");

        writeCheckbox(SECTION_FLAGS[6], SECTION_NAMES[6], "Fibre-Channel SNMP");
        emit("<br>SNMP activity between this monitor and Fibre-Channel devices.</p>\n");

        writeCheckbox(SECTION_FLAGS[7], SECTION_NAMES[7], "Serial Device");
        emit("<br>Individual characters received on serial (transport) links.</p>");

        // Index 10 follows index 7. Sections 8 and 9 get no checkbox, so a form posted from this
        // page carries no parameter for them, and applyDebugFlags leaves bits 256 and 512 clear.
        writeCheckbox(SECTION_FLAGS[10], SECTION_NAMES[10], "Software Monitor");
        emit("<br>Polling of Monitored Hitachi Software Products.</p>");

        emit("<INPUT TYPE=\"SUBMIT\" VALUE=\"Modify\"></INPUT>\n");
        emit("<INPUT TYPE=\"RESET\" VALUE=\"Reset\"></INPUT>\n");
        emit("</FORM>\n");

        emit("</p><hr>\n");
        emit("</body></html>\n");
    }
}
