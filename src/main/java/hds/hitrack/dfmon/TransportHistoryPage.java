/*
 * Builds the transport activity page. It first handles a posted Start, Stop or Request command,
 * then writes the call-home status, the agent list, the pending report files, a history parsed
 * from the call-home log, and a report request form. The history comes from feeding the log file
 * line by line into an Xmlp parser with this object as its listener. startElement picks the
 * current column and copies matching attributes into values, characters appends text to that
 * column, and endElement pushes the finished row onto actions. writeHistory reads actions only
 * after the whole file has been parsed.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.XMLAttribute;
import teltetix.XMLAttributeList;
import teltetix.Xmlp;
import teltetix.XmlpCharactersEvent;
import teltetix.XmlpCommentEvent;
import teltetix.XmlpEndElementEvent;
import teltetix.XmlpEndPrefixMappingEvent;
import teltetix.XmlpErrorEvent;
import teltetix.XmlpEvalEntityEvent;
import teltetix.XmlpEventListener;
import teltetix.XmlpIgnorableWhitespaceEvent;
import teltetix.XmlpMetaEvent;
import teltetix.XmlpPIEvent;
import teltetix.XmlpSpecialSectionEvent;
import teltetix.XmlpStartElementEvent;
import teltetix.XmlpStartPrefixMappingEvent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TooManyListenersException;

final class TransportHistoryPage extends HtmlPageWriter implements XmlpEventListener {
    /**
     * COL_ constants index COLUMN_HEADERS and COLUMN_NAMES; e.g. COL_DETAIL is 7, whose header is
     * "Report Time" and whose element or attribute name is "Detail".
     */
    public static final int COL_AGENT_DEST = 3;
    public static final int COL_AGENT_TYPE = 2;
    public static final int COL_CODE = 4;
    public static final int COL_DATE = 0;
    public static final int COL_DETAIL = 7;
    public static final int COL_LOCATION = 9;
    public static final int COL_NAME = 8;
    public static final int COL_REPORT_TYPE = 6;
    public static final int COL_TEXT = 5;
    public static final int COL_TIME = 1;
    /**
     * The two parallel arrays each have ten entries, and every history row has one cell per entry,
     * in this order.
     */
    private static final String[] COLUMN_HEADERS = {"Date", "Time", "Agent Type", "Destination", "Action", "Detail", "Transport Type", "Report Time", "Device Name", "Device Location"};
    private static final String[] COLUMN_NAMES = {"date", "time", "AgentType", "AgentDest", "Code", "Text", "ReportType", "Detail", "Name", "Location"};
    public static final int FIELD_AGENT_DEST = 4;
    public static final int FIELD_AGENT_TYPE = 3;
    public static final int FIELD_CODE = 5;
    public static final int FIELD_DATE = 1;
    public static final int FIELD_REPORT_TYPE = 7;
    public static final int FIELD_TEXT = 6;
    public static final int FIELD_TIME = 2;
    /**
     * Matches the literal 60 written into the refresh meta tag and the status text.
     */
    public static final int REFRESH_SECONDS = 60;
    private static final int TIMEOUT_MILLIS = 31000;
    /**
     * Completed rows, each a ten-element String array; the newest row is first because endElement
     * adds at the front.
     */
    private LinkedList actions;
    private String agentDestination;
    private String agentType;
    private String code;
    /**
     * Index of the column whose element is open; it equals COLUMN_NAMES.length when the element
     * matches no name, and characters then drops the text.
     */
    private int currentColumn;
    private String date;
    private String ftpDirectory;
    private String reportType;
    private String text;
    private String time;
    private Xmlp xmlParser;
    private boolean configured = false;
    /**
     * The row being filled by the parser callbacks; each slot starts as "" so characters can
     * append without a null check.
     */
    private String[] values = new String[COLUMN_NAMES.length];

    /**
     * The two constructors differ only in the superclass target; renderBody writes the status
     * code, refresh tag and title only when httpService is non-null, and embeds the style sheet
     * only when buffer is non-null.
     */
    TransportHistoryPage(HTTPService service) {
        super(service);
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = "";
        }
        this.actions = new LinkedList();
        // Falls back to "ftpDir" when the FTPdirectory setting is absent.
        this.ftpDirectory = Config.getStringValueOrDefault("FTPdirectory", "ftpDir");
        this.configured = true;
    }

    TransportHistoryPage(StringBuffer response) {
        super(response);
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = "";
        }
        this.actions = new LinkedList();
        this.ftpDirectory = Config.getStringValueOrDefault("FTPdirectory", "ftpDir");
        this.configured = true;
    }

    private void writeAgents() {
        // The count is read apart from the enumeration, so with no agents the table is never
        // opened.
        int n = CallHomeAgent.getAgentCount();
        Enumeration agents = CallHomeAgent.getAgentsEnumerator();
        String[] headers = {"Type", "Destination", "Enabled?"};
        emit("<h3>Current Transport Agents</h3>\n");
        if (n < 1) {
            emit("<p><bold>No Agents defined !</bold></p>\n");
            return;
        }
        emit("<p>Agents will be called in the order shown until file transfer is successful.</p>\n");
        emit("<p><table border>");
        printHeaderRow(headers);
        while (agents.hasMoreElements()) {
            CallHomeAgent nextAgent = (CallHomeAgent) agents.nextElement();
            // One row per agent in enumeration order, which the text above gives as the calling
            // order.
            emit("<tr><td>" + nextAgent.getType() + "</td>" + "<td>" + nextAgent.getDestination() + "</td>" + "<td>" + nextAgent.getEnabled() + "</td>" + "</tr>");
        }
        emit("</table></p>\n");
        emit("<p>Different Agents, or a different order may be specified from the <A href=\"configDta.jlml\"> Transport Agent Configuration Page</A>.</p>\n");
    }

    private void writeStatus() {
        emit("<h3>Current Transport Status</h3>\n");
        emit(new StringBuffer().append("<p>").append(CallHomeAgent.getStatus()).toString());
        String append = String.valueOf("\n<br>Time now: ");
        // The 60 seconds stated here matches the interval in renderBody's refresh meta tag.
        emit(new StringBuffer().append(append).append(NetUtil.formatDate(new Date(), NetUtil.slashDateTime)).append(".\n<br>This page will be refreshed after ").append(60).append(" seconds.").append("</p>\n").toString());
    }

    private void writeAwaitingTransmission() {
        String[] headers = {"Date", "Time", "Site Id.", "Serial Nr.", "Name", "Location", "Report Type"};
        int[] reportFieldCodes = {1, 2, 3, 4, 5, 6, 7};
        String[] tableName = {"Periodic Files (Daily Reports)", "Incident Reports"};
        char[] fileType = {'P', 'I'};
        ReportFile[] reports = ReportFile.getReports();
        emit("<h3>Awaiting Transmission to Hi-Track</h3>\n");
        // Two passes over the same report list: pass 0 picks type 'P' files and pass 1 picks type
        // 'I'. headersPNext prints each table's title and header only at its first match.
        for (int tableNum = 0; tableNum < 2; tableNum++) {
            boolean headersPNext = true;
            int fnum = 0;
            while (fnum < reports.length) {
                if (reports[fnum].getReportType() == fileType[tableNum]) {
                    if (headersPNext) {
                        headersPNext = false;
                        printTable(tableName[tableNum], headers);
                    }
                    emit("<tr>");
                    for (int i = 0; i < reportFieldCodes.length; i++) {
                        emit("<td>" + reports[fnum].getFieldValue(reportFieldCodes[i]) + "</td>");
                    }
                    emit("</tr>\n");
                }
                fnum++;
            }
            emit("</table></p>\n");
        }
        // The empty message is based on the whole list, so it appears only when there are no
        // reports of any type.
        if (reports.length < 1) {
            emit("<p>There are no files awaiting transmission to Hi-Track.</p>\n");
        }
        // Only callers passing checkAccess(4096, false) see the button; handleCommand matches its
        // label by prefix.
        if (checkAccess(4096, false)) {
            emit("<form method=\"post\" action=\"CGI-CALLHOMEHISTORY\">\n");
            if (CallHomeAgent.isRunning()) {
                emit("<input type=\"submit\" name=\"cmd\" value=\"Stop Transport Activity\">\n");
                emit("<p>Stop all current transport activity.\n");
                emit("<br>Activity is restarted when another report is produced, or is manually restarted.</p>\n");
            } else {
                emit("<input type=\"submit\" name=\"cmd\" value=\"Start Transport Activity\">\n");
                emit("<p>Manually restart transport activity.</p>");
            }
            emit("</form>\n");
        }
    }

    protected String describe() {
        return "Transport History";
    }

    /**
     * Maps one-based field codes to the parsed fields; any other code gives "No Info".
     */
    String getField(int fieldCode) {
        switch (fieldCode) {
            case 1:
                return this.date;
            case 2:
                return this.time;
            case 3:
                return this.agentDestination;
            case 4:
                return this.agentType;
            case 5:
                return this.code;
            case 6:
                return this.text;
            case 7:
                return this.reportType;
            default:
                return "No Info";
        }
    }

    private void writeHistory() {
        String line = null;
        BufferedReader reader = null;
        FileReader fr = null;
        emit("<h3>Transport History</h3>\n");
        emit("<p><table border>");
        printHeaderRow(COLUMN_HEADERS);
        try {
            // A new parser is built on each render, and this page registers as its listener so
            // that parse events reach the callbacks below.
            this.xmlParser = new Xmlp();
            this.xmlParser.setRuntimeLicense(Config.getEncodedConstant());
            this.xmlParser.addXmlpEventListener(this);
        } catch (TooManyListenersException ex) {
            // Returns before the log is read, so no rows and no closing table tag are written.
            LogWriter.addEntry(603, "TOO MANY LISTENERS");
            return;
        }
        try {
            fr = new FileReader(CallHomeAgent.logFileName);
            reader = new BufferedReader(fr);
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                // readLine removes the line terminators, so each line is fed with a newline
                // appended, and text split across lines keeps its line break.
                this.xmlParser.input(line + "\n");
            }
            // flush ends the input so the parser can deliver buffered content before actions is
            // read.
            this.xmlParser.flush();
            fr.close();
        } catch (InterruptedIOException ex2) {
            throw new MonitorThreadTerminateException(true);
        } catch (FileNotFoundException ex3) {
            LogWriter.addEntry(604, new StringBuffer().append("FILE [").append(CallHomeAgent.logFileName).append("] NOT FOUND").toString());
        } catch (TelteTixException e) {
            LogWriter.addEntry(605, new StringBuffer().append("TelteTix Exception: ").append(e).append(" [").append(line).append(']').toString());
        } catch (IOException ex5) {
            LogWriter.addEntry(606, new StringBuffer().append("IO Exception: ").append(ex5).append(" [").append(line).append(']').toString());
        }
        // Rows come out in actions order, newest first, and each cell is passed through cellValue.
        Iterator i = this.actions.iterator();
        while (i.hasNext()) {
            String[] values2 = (String[]) i.next();
            emit("<tr>");
            for (int nameNum = 0; nameNum < values2.length; nameNum++) {
                emit("<td>" + cellValue(values2[nameNum]) + "</td>");
            }
            emit("</tr>");
        }
        emit("</table></p>\n");
    }

    public void renderBody() {
        if (this.httpService != null) {
            this.httpService.responseCode(200);
            emit("\r\n");
        }
        emit("\n<html><head>\n");
        emit("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n");
        if (this.httpService != null) {
            // The refresh meta tag reloads CGI-CALLHOMEHISTORY every 60 seconds, and only live
            // requests get it.
            emit("<meta http-equiv=\"Refresh\" content=60");
            emit("; URL=CGI-CALLHOMEHISTORY>\n<title>");
        }
        if (this.buffer != null) {
            embedStyleSheet();
        }
        if (this.httpService != null) {
            emit("Transport Activity");
            emit("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");
            emit("<h2>Transport Activity Display</h2>");
        }
        // Commands are handled before the status is written, so a Start or Stop just processed can
        // show in the status and buttons on the same page.
        if (this.configured) {
            handleCommand();
            writeStatus();
            writeAgents();
            writeAwaitingTransmission();
            writeHistory();
            writeRequestForm();
        } else {
            emit("<p><bold>Could Not Configure CGI.</bold></p>\n");
        }
        emit("<hr></body></html>");
    }

    /**
     * Commands are only handled for HTTP requests (buffer == null) and only for users passing
     * checkUser(4096), the right that shows the buttons. An unrecognized command returns at once, with no action and no pause.
     */
    private void handleCommand() {
        if (this.buffer == null) {
            String cmd = getParam("cmd");
            if (cmd == null) {
                return;
            }
            if (checkUser(4096)) {
                // Matching is by prefix on the submitted button label; e.g. "Stop Transport
                // Activity" starts with "Stop".
                if (cmd.startsWith("Stop")) {
                    CallHomeAgent.stopActivity();
                } else if (cmd.startsWith("Start")) {
                    CallHomeAgent.startActivity();
                } else if (cmd.startsWith("Request")) {
                    HitDFmon.INSTANCE.writeDailyReport();
                } else {
                    return;
                }
                // The one-second pause comes before the status is written. An interrupt during the
                // pause ends the monitor thread.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    throw new MonitorThreadTerminateException(true);
                }
            }
        }
    }

    private void writeRequestForm() {
        if (checkAccess(4096, false)) {
            emit("<H3>Request Daily Report</H3>");
            emit("<FORM METHOD=\"POST\" ACTION=\"/CGI-CALLHOMEHISTORY\" >");
            emit("<P>Press the 'Request Report' Button to generate a Daily Report.");
            emit("<br>The requested report will not alter the generation of reports at the configured time.</P>\n");
            emit("<P><INPUT TYPE=\"SUBMIT\" NAME=\"Cmd\" VALUE=\"Request Report\"></INPUT></P>");
            emit("<P>Note that the 'Daily Report' is sent to a Hi-Track Center machine and is not visible to users of this system.</P>\n");
            emit("</P></FORM>\n");
        }
    }

    /**
     * Text is appended rather than assigned, so text delivered in several events collects in one
     * cell; text outside a known column is dropped.
     */
    public void characters(XmlpCharactersEvent objXmlpCharactersEvent) {
        String[] strArr = this.values;
        int i = this.currentColumn;
        if (i >= strArr.length) {
            return;
        }
        strArr[i] = new StringBuffer().append(strArr[i]).append(new String(objXmlpCharactersEvent.text)).toString();
    }

    public void comment(XmlpCommentEvent objXmlpCommentEvent) {
    }

    public void endPrefixMapping(XmlpEndPrefixMappingEvent objXmlpEndPrefixMappingEvent) {
    }

    public void error(XmlpErrorEvent objXmlpErrorEvent) {
    }

    public void evalEntity(XmlpEvalEntityEvent objXmlpEvalEntityEvent) {
    }

    public void ignorableWhitespace(XmlpIgnorableWhitespaceEvent objXmlpIgnorableWhitespaceEvent) {
    }

    public void meta(XmlpMetaEvent objXmlpMetaEvent) {
    }

    public void PI(XmlpPIEvent objXmlpPIEvent) {
    }

    public void specialSection(XmlpSpecialSectionEvent objXmlpSpecialSectionEvent) {
    }

    public void startPrefixMapping(XmlpStartPrefixMappingEvent objXmlpStartPrefixMappingEvent) {
    }

    public void endElement(XmlpEndElementEvent objXmlpEndElementEvent) {
        // Each completed ACTION element becomes one row; newest rows go first.
        if ("ACTION".equals(objXmlpEndElementEvent.element)) {
            this.actions.addFirst(this.values);
            // A new array is needed because actions now holds the old one; clearing it in place
            // would blank the stored row.
            this.values = new String[COLUMN_NAMES.length];
            for (int i = 0; i < this.values.length; i++) {
                this.values[i] = "";
            }
        }
    }

    public void startElement(XmlpStartElementEvent objXmlpStartElementEvent) {
        // Starting an ACTION clears the row, which drops any text gathered outside an ACTION.
        if (objXmlpStartElementEvent.element.equals("ACTION")) {
            for (int i = 0; i < this.values.length; i++) {
                this.values[i] = "";
            }
        }
        // Linear search over COLUMN_NAMES; e.g. element "Code" stops at 4, while "ACTION" matches
        // nothing and leaves 10, so its own text is ignored.
        this.currentColumn = 0;
        while (this.currentColumn < COLUMN_NAMES.length && !objXmlpStartElementEvent.element.equals(COLUMN_NAMES[this.currentColumn])) {
            this.currentColumn++;
        }
        // An attribute whose name equals a column name replaces that slot's value; e.g. date on an
        // ACTION element fills column 0. Attributes with unknown names are skipped.
        XMLAttributeList attList = this.xmlParser.getXAttributes();
        for (int ix = 0; ix < attList.size(); ix++) {
            XMLAttribute attribute = attList.item(ix);
            int jx = 0;
            while (true) {
                if (jx >= COLUMN_NAMES.length) {
                    break;
                } else if (attribute.getName().equals(COLUMN_NAMES[jx])) {
                    this.values[jx] = attribute.getValue();
                    break;
                } else {
                    jx++;
                }
            }
        }
    }
}
