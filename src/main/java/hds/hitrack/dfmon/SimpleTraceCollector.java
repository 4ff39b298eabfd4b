package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * The Simple Trace Collection Monitor initiates a Simple Trace
 * on a DF device and downloads the resulting trace into a ReportFile.
 * <p>
 * The SimpleTrace Collector connects to the HTTP port of the device,
 * requests the page that starts the collection, and then, in a background
 * thread, polls the progress page every 5 seconds until the trace can be
 * downloaded or the time allowed has passed.
 */
final class SimpleTraceCollector extends HtmlPageWriter implements Runnable
{
    private static final int BASE_LOG_ID = 39000;

    // extracted HTTP parameters
    private long deviceRef; // device reference

    // persistent member variables
    private boolean started;
    private char mode;  // 'I' immediate or 'P' periodic
    private DfDevice device;
    private String baseUrl;
    private StringBuffer fetched;
    private Date startTime;
    private Date lastTime;
    private Thread worker;
    private int deviceType;

    // member variables set by parse
    private String status;
    private String nextUrl;

    /**
     * Constructor extracts the device reference from the HTTP request.
     *
     * @param req HTTP request message
     */
    SimpleTraceCollector(HTTPService req) {
        super(req);
        // Throws NumberFormatException if the "ref" parameter is absent or not numeric.
        deviceRef = Long.parseLong(getParam("ref"));
        device = (DfDevice)(DataStore.getSpecific(deviceRef));
        resetState();
    }

    /**
     * Constructor writing into the given buffer.
     * @param buf buffer for the page output
     * @param dev device for this collection
     */
    SimpleTraceCollector(StringBuffer buf, DfDevice dev) {
        super(buf);
        device = dev;
        deviceRef = dev.getReferenceNumber();
        resetState();
    }

    /**
     * Reset persistent variables to a known state
     */
    private void resetState()
    {
        mode = 'P';
        started = false;
        baseUrl = "";
        nextUrl = "";
        status = "";
        fetched = new StringBuffer();
        // Both dates are the epoch until startCollection records the real start time.
        startTime = lastTime = new Date(0);
    }

    /**
     * Parse the Simple Trace progress Html.
     * @return always true
     */
    private boolean parseProgress()
    {
        // Look for the timer that indicates that there will be a refresh in the next 5 seconds
        if (fetched.indexOf("content=\"5;URL=/normal/cga/SmplTrcChg.cgi/RES\"") >= 0) {
            status = "OK";
            nextUrl = "normal/cga/SmplTrcChg.cgi/RES";
        }

        // if we find the 'Download' button, either the collection has been
        // canceled or completed.   Set the 'nextUrl' for the download.
        if (fetched.indexOf("input type=\"button\" name=\"btn\" value=\"Download\"") >= 0) {
            // The Download button means the trace has finished or been cancelled; this check comes
            // after the refresh check, so it overrides an "OK" status.
            status = "END";
            nextUrl = "normal/cga/GetTrace.cgi/0/SMPL";
            return true;
        }

        // If a location.replace() target other than 'url' is found,
        // it is the next URL to be fetched
        String newUrl = "location.replace(";
        int start = fetched.indexOf(newUrl);
        int end = -1;
        if (start >= 0) {
            start += newUrl.length();
            end = fetched.indexOf(")",start);
        }
        // Requires start > 0, so a match at the very start of the page is treated as not found.
        if (start > 0 && end > 0) {
            String theUrl = fetched.substring(start,end);
            if (!theUrl.equals("url")) {
                // new url found - set state so that it can be fetched.
                status = "END";
                nextUrl = theUrl;
                return true;
            }
        }
        else if (fetched.indexOf("Now Executing") < 1) {
            status = "NG";
            LogWriter.addEntry(BASE_LOG_ID + 522,"Simple Trace Collection Now Complete ?");
        }

        return true;
    }

    /**
     * Parse the Simple Trace Html.
     * <pre>
     * The Simple Trace Html page will contain the following fields:
     *   SIZE:
     *   STATUS:
     *   URL: target url
     *   MESSAGE:
     * </pre>
     * @return always true
     */
    private boolean parseSimpleStatus()
    {
        String msg    = extractField("MESSAGE:");
        // The space is part of the key, so the value starts after "SIZE: ". Sizes beginning with
        // "--" are not logged.
        String size   = extractField("SIZE: ");
        status        = extractField("STATUS:");
        nextUrl       = extractField("URL:");

        if (msg.length() > 0)
            LogWriter.addEntry(BASE_LOG_ID + 114, "SimpleTrace Message: " + msg);
        if (size.length() > 0 && !size.startsWith("--"))
            LogWriter.addEntry(BASE_LOG_ID + 115, "SimpleTrace Size: " + size);
        return true;
    }

    /**
     * Fetch a page from the device
     * @param docName the resource name of the Web page to be fetched
     * @return true for success, false for an error.
     */
    private boolean fetchDocument(String docName)
    {
        IOException ex = null;
        InputStream is = null;
        URL url = null;

        try {
            url = new URL(baseUrl + docName);
            is = new BufferedInputStream(url.openStream());
            byte[] buf = new byte[1024];
            int count;
            // The buffer is cleared only after the connection has opened, so a failed open leaves
            // the previous page in place for the parsers.
            fetched.setLength(0);
            while ((count = is.read(buf)) > 0) {
                // Each 1024-byte chunk is decoded separately with the platform charset.
                fetched.append(new String(buf, 0, count));
            }

            if (Config.hasFlag(1032))
                LogWriter.addEntry(BASE_LOG_ID + 416,fetched.toString());
        }
        catch (MalformedURLException e) {
            ex = new IOException("Malformed URL: (" + url + ")" + e.getMessage());
        }
        catch (IOException e) {
            ex = new IOException("URL Fetch (" + url + ") failed: " + e);
        }

        try {
            if (is != null) is.close();
        } catch (IOException eAlso) {
        }

        if (ex != null) {
            LogWriter.addEntry(BASE_LOG_ID + 601,ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Fetch the indicated file from the baseUrl, and append it into
     * download file.
     *
     * @param docName2 name of the file to be fetched
     * @return always true
     */
    private boolean downloadTrace(String docName2)
    {
        InputStream is = null;
        ReportFile dl = null;
        boolean closeComplete = false;

        // drop leading slashes and the enclosing quotes
        String name = docName2.trim();
        StringBuffer sb = new StringBuffer(name.length());
        for (int i=0; i<name.length(); i++) {
            char c = name.charAt(i);
            switch (c) {
            case '/':
                if (sb.length() > 0)
                    sb.append(c);
                break;
            case '"':
                if (i > 0 && i < name.length()-1)
                    sb.append(c);
                break;
            default:
                sb.append(c);
                break;
            }
        }
        String docName = sb.toString();
        LogWriter.addEntry(BASE_LOG_ID + 102,"Simple Trace: Fetching " + docName);

        try {
            String repos = null;
            // deviceType holds the status bits masked with 0x0FF0 and chooses the repository name.
            switch (deviceType) {
            case 144 : repos = "dfst_df600"; break;
            case 160 : repos = "dfst_df600h"; break;
            case 176 : repos = "dfst_df700"; break;
            default  : repos = "dfst_unknown"; break;
            }
            dl = new ReportFile(device, repos, mode);

            LogWriter.addEntry(BASE_LOG_ID + 103,
                "Creating SimpleTrace in " + dl.getFieldValue(9));

            URL url = new URL(baseUrl + docName);
            is = new BufferedInputStream(url.openStream());
            byte[] buf = new byte[1024];
            int count;
            while ((count = is.read(buf)) > 0) {
                dl.appendBytesWithLength(buf, count);
            }
            is.close();

            closeComplete = true;
        }
        catch (IOException e) {
            LogWriter.addEntry(BASE_LOG_ID + 604,"failed to create Simple.Trace: " + e);
        }

        // The report is closed on the failure path too, with closeComplete false. This needs dl to
        // be non-null, so a failure inside the ReportFile constructor would throw here.
        dl.closeReport(closeComplete);
        return true;
    }

    /**
     * Extract a field from the Html page - format is:
     *  MESSAGE: message
     * @param fld Parameter name including the final ':'
     * @return value up to the end of the line, or "" if not found
     */
    private String extractField(String fld)
    {
        int startAt = fetched.indexOf(fld);
        if (startAt < 0) return "";
        startAt += fld.length();
        int endAt = fetched.indexOf("\r",startAt);
        if (endAt < 0)   endAt = fetched.length();

        int eAlso = fetched.indexOf("\n",startAt);
        if (eAlso >= 0 && eAlso < endAt) endAt = eAlso;
        return fetched.substring(startAt,endAt).trim();
    }

    /**
     * Describe this page
     */
    protected String describe()
    {
        return "DF Simple Trace";
    }

    /**
     * Start the Collection by calling the Appropriate Web Page.
     * <pre>
     * - DF600
     * the URL is "http://w.x.y.z/normal/ssa/smpl_trc_dec.htm"
     *
     * - DF700
     * the URL is "http://w.x.y.z/strc_start"
     * The returned status must be 'OK'.
     * </pre>
     * @return true for success, false for an error.
     */
    private boolean startCollection()
    {
        // Look for an allowed Ethernet segment
        String docName = null;
        if (deviceType == 176) {
            docName = "strc_start";
        }
        else {
            docName = "normal/ssa/smpl_trc_dec.htm";
        }
        // Tries addresses 1 and 2, using the first with flag 0x20 whose page fetches successfully.
        for (int i=1; i<=2; i++) {
            LocalAddressEntry l = device.getAddress(i);
            if (l!=null && (l.getStatus() & 0x20) != 0) {
                IpAddressPort ipFull = new IpAddressPort(l.getIpName(), 80);
                baseUrl = "http://" + ipFull.host + ":" + ipFull.port + "/";
                // The start time is set before fetching, so the 25-minute limit in run() includes
                // the time taken by the start request.
                startTime = new Date(); //now
                if (fetchDocument(docName)) {
                    if (deviceType == 176) {
                        parseSimpleStatus();
                        if (!status.equalsIgnoreCase("OK"))
                            return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Build the filename from the given document name: the text from
     * position 4 up to the first '_' at or after position 22, then ".dfst",
     * then the text from that '_' up to the first '.'.
     *
     * @param docName2 document name
     * @return file name
     */
    static String buildFileName(String docName2)
    {
        StringBuffer fname = new StringBuffer();
        // Searches for '_' from position 22. For example, with '_' at 26 and '.' at 30, the result
        // is chars 4–25, then ".dfst", then chars 26–29.
        int endStamp = docName2.indexOf('_',22);
        int startExt = docName2.indexOf('.');
        fname.append(docName2.substring(4,endStamp));
        fname.append(".dfst");
        fname.append(docName2.substring(endStamp,startExt));
        LogWriter.addEntry(BASE_LOG_ID + 105,
                   "SimpleTrace fileName=" + fname.toString() + " from " + docName2);
        return fname.toString();
    }

    /**
     * Render dynamically generated request handling response page.
     */
    void renderBody()
    {
        printHeader("Fetching Simple Trace");
        if (device == null) {
            LogWriter.addEntry(BASE_LOG_ID + 606,"Device Reference (" + deviceRef + ") not valid!");
            emit("<p>Device reference was not valid!</p>\n");
            return;
        }

        deviceType = device.getStatusBits() & 0x0FF0;

        Date now = new Date();

        final long maxCollectionMillis = 25 * 60 * 1000; // max minutes to wait for successful file transfer

        // Date2 indicates an active SimpleTrace - just report it
        Date simpleTraceStartTime = device.getDate2(-10);
        // Date2 younger than 25 minutes means a previous trace is still active. This is only
        // reported, and a new collection is started anyway.
        if (simpleTraceStartTime != null && (now.getTime() - simpleTraceStartTime.getTime() < maxCollectionMillis)) {
            String str = "Previous Simple Trace request not completed (Started at "
                    + NetUtil.formatDate(simpleTraceStartTime, NetUtil.spacedStamp);

            LogWriter.addEntry(BASE_LOG_ID + 607,str);
            emit("<p>" + str + "</p>\n");
        }

        // Start the Simple Trace process
        // set the Date2 field to indicate an active SimpleTrace
        device.setDate2(-10);
        started = startCollection();
        if (!started) {
            emit("<p>Failed to initiate Simple Trace collection</p>\n");
            // The active marker is cleared with an epoch date when the start fails.
            device.setDate3(-10,new Date(0));
            return;
        }

        // Initiate the new background thread, and trigger the SimpleTrace collection
        worker = new Thread(this);
        // A daemon thread, so a running collection does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();

        // Report that we are monitoring the Simple Trace collection
        LogWriter.addEntry(BASE_LOG_ID + 108,"Monitoring Simple Trace Collection for " +
                       device.getField(-2) + ", using thread [" +
                       worker.getName() + ']');

        // Final message to HTML page.
        emit("<p> Simple Trace collection will continue as a background activity</p>\n");
    }

    //
    // Background thread to monitor the Collection
    //
    /**
     * As long as the thread has not exceeded a specified number of minutes it will
     * fetch the Progress Status Page every 5 seconds, until the status is no longer
     * 'OK'; an 'END' status triggers the download of the trace.
     */
    public void run ()
    {
        boolean cancel = false;

        //here is the big Thread wait to limit time
        final long maxCollectionMillis = 25 * 60 * 1000; // max minutes to wait for successful file transfer

        // Start the Sequence at the status page.
        if (deviceType != 176) {
            // Non-176 devices begin polling at the execute page; type 176 keeps the URL parsed
            // from the start response.
            nextUrl = "normal/ssa/smpl_trc_exe.htm";
        }
        while(!cancel && (new Date().getTime() - startTime.getTime() <= maxCollectionMillis))
        {
            // Wait 5 seconds between fetches
            try {
                final int WAIT_TIME_IN_MILLI = 5 * 1000;
                Thread.sleep(WAIT_TIME_IN_MILLI);
            }
            catch (InterruptedException e) {
                LogWriter.addEntry(BASE_LOG_ID + 509,"Cancelled!");
                cancel = true;
            }

            // A failed fetch sets cancel but the code still parses, and the fetched buffer then
            // holds the previous page.
            if (!fetchDocument(nextUrl)) {
                LogWriter.addEntry(BASE_LOG_ID + 511,"Failed to fetch document: " + nextUrl);
                cancel = true;
            }

            if (deviceType == 176) {
                parseSimpleStatus();
            }
            else {
                parseProgress();
            }

            Date now = new Date();

            // Output the progress value and next URL
            LogWriter.addEntry(BASE_LOG_ID + 110,
                "Simple Trace Progress after " + ((now.getTime() - startTime.getTime()) / 1000)
                + " secs.  Status " + status + ", next URL: " + nextUrl);

            // An 'ok' status means keep trying to fetch the simple trace
            if (!status.equalsIgnoreCase("OK")) {
                cancel = true;
                if (status.equalsIgnoreCase("END"))
                    downloadTrace(nextUrl);
            }

        } // end of major loop

        // cancel stays false only when the time limit ended the loop.
        if (!cancel) // if not cancelled we must have timed out
            LogWriter.addEntry(BASE_LOG_ID + 612,"FAILED TO FETCH SIMPLE TRACE IN TIME ALLOWED !");

        // Reset the active Monitor DateField
        device.setDate3(-10,new Date(0));

        LogWriter.addEntry(BASE_LOG_ID + 113,"This Thread Ending");
    }

    /**
     * Affects only the ReportFile created later, so it must be called before the download begins.
     */
    void setMode(boolean isImmediate)
    {
        if (isImmediate)
            mode = 'I';
        else
            mode = 'P';
    }
}
