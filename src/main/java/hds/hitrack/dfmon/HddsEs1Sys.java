/*
 * Keeps the monitoring record for one device: an SNMP walk fills four keyed sections of
 * sub-objects, and a separate daemon thread downloads the device log over HTTP into a report file.
 * The poller alternates handleResponse, which sends a GETNEXT or GET for the current pollState,
 * with processData, which stores the reply and advances pollState from status through server and
 * storage to message discovery; onClose rewinds it to the start. beginCollection marks a fetch
 * PENDING and runs run on a thread that moves logFetchStatus through ACTIVE to COMPLETE or FAILED,
 * and checkForRestart reports when that thread has died. accepts and buildReport turn the
 * collected data into reports.
 */
package hds.hitrack.dfmon;

import teltetix.Http;
import teltetix.TelteTixException;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.TooManyListenersException;

/**
 * Polls an HDDS ES1 system over SNMP and fetches its log over HTTP.
 */

final class HddsEs1Sys extends SnmpDeviceBase implements RestartableRunnable
{
    /**
     * Port number handed to each HttpLogListener created in run for the log fetch connection.
     */
    private static final int listenPort = 55000;
    private static final String threadNamePrefix = "ES1";
    /**
     * Shared by every instance so successive log threads get distinct names; start advances it
     * from 'A' to 'Z' and wraps, always while holding the threadNamePrefix lock.
     */
    private static char threadSuffix = 'A';
    /**
     * Limit on how long run keeps retrying a not-ready log, measured from latestMessageDate; run
     * multiplies it by 1000L, so 600 gives 600000 ms.
     */
    private static final int fetchTimeoutSeconds = 600;


    /**
     * Selectors for the kind argument of layoutFields; any other value gives a "Bad Type"
     * paragraph.
     */
    static final int KIND_HTML = 0;
    static final int KIND_XML = 1;

    /**
     * Negative tags answered by describeField from live fetch state rather than from a stored
     * field.
     */
    static final int FIELD_STATUS = -11;
    static final int FIELD_LATEST_DATE = -12;

    /**
     * Indexes into subObjects, into sectionNames and into sortedKeys; SECTION_COUNT sets the
     * length of subObjects, so a new section needs a new index, a name and a larger count.
     */
    static final int SECTION_STATUS = 0;
    static final int SECTION_SERVER = 1;
    static final int SECTION_STORAGE = 2;
    static final int SECTION_MESSAGE = 3;
    static final int SECTION_COUNT = 4;
    static final String SYSTEM_AREA = "SystemArea";
    /**
     * XML element names for each section, in the same order as the SECTION_ constants, because
     * accepts uses the loop index for both subObjects and this array.
     */
    static final String []sectionNames = new String[] {
        "StatusList",
        "ServerList",
        "StorageList",
        "MessageList" };


    static final OidNode defaultLogEntry = new OidNode(OidNode.NODE_1_3_6_1_4_1_116, 5);

    static final OidNode defaultPollEntry = new ChildMap(
        defaultLogEntry, 42);

    /**
     * Read and written only by handleResponse, processData and onClose; handleResponse needs it
     * set, which onClose does by choosing STATUS_DISCOVERY.
     */
    private PollState pollState;                    // current polling state
    private Thread logFetchThread;                  // log access thread
    private String threadName;                      // current thread name
    /**
     * Shared between the caller of beginCollection and the log thread; it starts as NEVER and
     * beginCollection refuses to start while it is PENDING or ACTIVE.
     */
    private LogFetchStatus logFetchStatus;          // log fetch status
    /**
     * run compares the current time against this to enforce fetchTimeoutSeconds, so it is reset
     * when a fetch is requested and when the device accepts the request.
     */
    private Date latestMessageDate;                 // time of the last log fetch state change

    // log fetch processing

    private Http httpClient;                        // log accessing client
    private HttpLogListener logListener;            // listener for connection events



    /**
     * Builds a new record and stores it: the free record address is found and the record written
     * inside one DataStore.lock block, so no other writer can claim that address in between.
     */
    HddsEs1Sys()
    {
        super('\u00b0');

        synchronized (DataStore.lock)
        {
            address = DataStore.findSpace(flags);
            beginPoll();
            DataStore.writeRecord(this);
        }
    }


    /**
     * Rebuilds a record from a data file; beginPoll must run before DataField.readAll because
     * readAll fills the fields array that beginPoll creates.
     */
    HddsEs1Sys(RandomAccessFile file)
        throws IOException
    {
        super('\u00b0');
        beginPoll();
        DataField.readAll(fields, file);
    }


    /**
     * Sets the record back to empty: one date field, four empty section maps, and no log fetch yet
     * with its timer at the epoch.
     */
    protected void beginPoll()
    {
        // getLatestDate and setLatestMessageDate cast fields[0] to DateField, so this slot must
        // stay a DateField.
        fields = new DataField[1];                  // main section only
        fields[0] = new DateField("Latest Message", 0L);

        subObjects = new HashMap[SECTION_COUNT];    // initialize nested structures
        subObjects[SECTION_STATUS] = new HashMap(8, 0.75f);
        subObjects[SECTION_SERVER] = new HashMap(8, 0.75f);
        subObjects[SECTION_STORAGE] = new HashMap(8, 0.75f);
        subObjects[SECTION_MESSAGE] = new HashMap(8, 0.75f);

        // Starting at NEVER lets the first beginCollection pass its guard, because only PENDING
        // and ACTIVE block it.
        logFetchStatus = LogFetchStatus.NEVER;
        latestMessageDate = new Date(0L);
    }


    /**
     * Each completed poll of the device asks for a log collection; beginCollection ignores the
     * request while a fetch is already pending or active.
     */
    void onComplete(FibreDevice device)
    {
        beginCollection();
    }


    /**
     * True only after a log thread was started and has since ended; before the first start there
     * is nothing to restart.
     */
    public boolean checkForRestart()
    {
        if (logFetchThread == null)
            return false;

        return !logFetchThread.isAlive();
    }


    /**
     * Copies a rendering of the newest status entry into device field 2 before the base class
     * builds the report; with no status entries the device field is left as it was.
     */
    ReportBuilder buildReport(FibreDevice device)
    {
        if (subObjects[SECTION_STATUS].size() > 0)
        {                                           // display only most recent
            // Sorted with false, unlike the true used elsewhere, so that keys[0] is the entry the
            // inline comment calls most recent.
            Integer []keys = sortedKeys(SECTION_STATUS, false);
            device.setField(
                2,
                ((HddsEs1Status)subObjects[SECTION_STATUS].get(keys[0]))
                    .renderField(9));
        }

        // Set before delegating so that the base report builder works with sorted keys.
        sortKeys = true;

        return super.buildReport(device);
    }


    /**
     * Maps negative tags to text: the two FIELD_ tags read live fetch state, tags -1 to -4 return
     * fixed strings, and every other tag goes to the base class.
     */
    String describeField(int tag)
    {
        switch (tag)
        {
            case FIELD_LATEST_DATE:
            {
                return NetUtil.formatDate(latestMessageDate, NetUtil.slashDateTime);
            }
            case FIELD_STATUS:
            {
                return logFetchStatus.toString();
            }
            case -4:
            {
                return "hitachi";
            }
            case -3:
            {
                return "Unknown";
            }
            case -2:
            {
                return "HDDS";
            }
            case -1:
            {
                return "Hitachi";
            }
            default:
            {
                return super.describeField(tag);
            }
        }
    }


    //=========================================================================
    // Getters

    Date getLatestDate()
    {
        // Reads the date held in fields[0]; this is the stored field that setLatestMessageDate
        // writes, not the latestMessageDate member used for fetch timing.
        return ((DateField)fields[0]).getDate();
    }


    byte getCategory()
    {
        return 68;
    }


    int getRetryCount()
    {
        return 2;
    }


    //=========================================================================
    // implementation
    //=========================================================================

    boolean handleResponse(Snmpmgr snmpmgr)
        throws PelmeLorException
    {
        // Two switches on pollState: the first picks the OID table of the section being walked,
        // the second picks the request. A discovery state sends one GETNEXT on the first OID of
        // that table plus the current instance index, so the reply names the next instance; a
        // field state sends a GET for the whole table at that index. Any other state returns false
        // and sends nothing.
        OidNode []table = null;

        if (Config.hasFlag(64))
            LogWriter.addEntry(55401,
                "performPoll state: " + pollState);

        switch (pollState.getOrdinal())
        {
            case PollState.STATUS_DISCOVERY_:
            case PollState.STATUS_:                 table = HddsEs1Status.FIELD_TYPES; break;
            case PollState.SERVER_DISCOVERY_:
            case PollState.SERVER_:                 table = HddsEs1Server.SERVER_MAPPINGS; break;
            case PollState.STORAGE_DISCOVERY_:
            case PollState.STORAGE_:                table = HddsEs1Storage.ENTRY_DESCRIPTORS; break;
            case PollState.MESSAGE_DISCOVERY_:
            case PollState.MESSAGE_:                table = HddsEs1Message.FIELD_CONSTRAINTS; break;
        }

        switch (pollState.getOrdinal())
        {
            case PollState.STATUS_DISCOVERY_:
            case PollState.SERVER_DISCOVERY_:
            case PollState.STORAGE_DISCOVERY_:
            case PollState.MESSAGE_DISCOVERY_:
            {
                snmpmgr.setObjCount(1);                         // fetch the next oid
                // Appending the current index to the first column OID makes GETNEXT return that
                // column for the next instance, or an OID beyond the table once the walk is
                // finished.
                snmpmgr.setObjId(1, table[0].toOid() + formatOidIndex());
                if (Config.hasFlag(1088))
                    LogWriter.addEntry(55402, "Discovery: " + snmpmgr.getObjId(1));
                snmpmgr.sendGetNextRequest();
                break;
            }
            case PollState.STATUS_:
            case PollState.SERVER_:
            case PollState.STORAGE_:
            case PollState.MESSAGE_:
            {
                // oidPrefix is the OID parsed from the previous reply in processData, so this GET
                // relies on processData having run for the discovery step first.
                sendSnmpGet(oidPrefix, table, snmpmgr, formatOidIndex());
                break;
            }
            default:
            {
                return false;
            }
        }

        return true;

    }


    /**
     * Writes the system area and every section of this object as an XML
     * report for the given device.
     *
     * @param device FibreDevice the device instance to report for
     * @param type char the report type
     * @return boolean true if produced ok.
     */
    boolean accepts(FibreDevice device, char type)
    {
        // The XML is written in a fixed order: device header, transfer offset, SystemArea with the
        // non-null main fields, then each section in SECTION_ order with its entries in sorted key
        // order, then the closing Report tag. Any exception while writing is logged and the report
        // is closed with false, so a partial report is never closed as a success.
        Integer []keys = null;
        boolean result = false;
        int i = 0;
        int j = 0;

        ReportFile report = new ReportFile(device, type);

        try
        {
            report.appendText(device.buildReportXml(type));
            report.setTransferOffset(device.getPreviousState());
            report.appendText("<" + SYSTEM_AREA + ">\r\n");

            // Null fields are skipped rather than written as empty elements.
            for (i = 0; i < fields.length; i++)
            {
                if (fields [i] != null)
                    report.appendText(NetUtil.toXml(fields[i]));
            }

            report.appendText("</" + SYSTEM_AREA + ">\r\n");

            for (i = 0; i < subObjects.length; i++)
            {
                report.appendText("<" + sectionNames[i] + ">\r\n");

                keys = sortedKeys(i, true);

                for (j = 0; j < keys.length; j++)
                {
                    AbstractReportItem current =
                        (AbstractReportItem) subObjects[i].get(keys [j]);

                    // A key whose entry is null is left out of the section, which still gets its
                    // opening and closing tags.
                    if (current != null)
                        report.appendText(current.toXml());
                }

                report.appendText("</" + sectionNames[i] + ">\r\n");
            }

            report.appendText("</Report>\r\n");
            result = true;
        }
        catch (Exception ex)
        {
            LogWriter.addEntry(55603,
                    "FAILED TO CREATE REPORT [" + report + "]: " + ex);
            result = false;
        }

        report.closeReport(result);

        return result;
    }


    /**
     * Body of the log thread. It registers itself, looks up the device, and loops while nextCycle
     * is set, handling one logFetchStatus step per pass with a 10-second pause between passes.
     * PENDING asks the device to prepare a log; ACTIVE downloads it into a report file and repeats
     * on 404 until the timeout. Every exception is turned into a failure cause, and the thread
     * deregisters before it ends.
     */
    public void run()
    {
        HttpLogListener logListener = null;
        IpAddressPort ipInfo = null;
        ReportFile report = null;
        boolean nextCycle = true;
        String errorCause = null;
        String dataText = null;


        HitDFmon.INSTANCE.registerDaemonThread(this);

        LogWriter.addEntry(55104,
            "HDDS ES1 Log Fetch Thread Starting");

        locateDevice();

        // Without a device there is no address to contact, so the loop is skipped and the thread
        // goes straight to cleanup.
        if (device == null)
        {
            LogWriter.addEntry(55605,
                "FAILED TO LOCATE DEVICE");
            nextCycle = false;
        }
        else
            ipInfo = new IpAddressPort(
                device.getAddress(1).getIpName(), 8080);

        try
        {
            while (nextCycle)
            {
                // Cleared at the top so that a pass ends the loop unless a branch deliberately
                // asks for another cycle.
                nextCycle = false;

                // Each branch may replace logFetchStatus, so later passes lock whichever status
                // object is current at that point.
                synchronized (logFetchStatus)
                {
                    switch (logFetchStatus.getOrdinal())
                    {
                        case LogFetchStatus.PENDING_:
                        {
                            // A fresh client and listener are made for each PENDING pass; the
                            // ACTIVE pass reuses them, together with the report created here, so
                            // ACTIVE depends on a PENDING pass earlier in the same run call.
                            httpClient = new Http();
                            httpClient.setRuntimeLicense(Config.getEncodedConstant());
                            logListener = new HttpLogListener(listenPort, 64);
                            httpClient.addHttpEventListener(logListener);
                            // A null local file keeps the prepare response in memory, where
                            // getTransferredData reads it.
                            httpClient.setLocalFile(null);
                            httpClient.get("http://" + ipInfo.host + ':' + ipInfo.port
                                + "/hdds/HddsrasPrepare");

                            switch (logListener.getStatusCode())
                            {
                                case 200:
                                {                   // log preparing for collection
                                    // The response is upper-cased so the check below matches the
                                    // marker in any letter case.
                                    dataText = new String(httpClient.getTransferredData()).toUpperCase();

                                    if (Config.hasFlag(1088))
                                        LogWriter.addEntry(55406,
                                            "Start Log Response: '"
                                            + dataText + "'");

                                    if (dataText == null)
                                    {
                                        errorCause = "LOG FETCH FAILED: NO RESPONSE TO GETLOG";
                                    }
                                    else
                                    {
                                        // The device is taken to have accepted the request only if
                                        // its reply contains the marker; any other 200 reply text
                                        // becomes the failure cause.
                                        if (dataText.indexOf("HDDSRASRETRIEVE") < 0)
                                            errorCause = "LOG FETCH FAILED: " + dataText;
                                        else
                                        {
                                            // Switching to ACTIVE, restarting the timer and asking
                                            // for another cycle makes the next pass, 10 seconds
                                            // later, begin the download.
                                            logFetchStatus = LogFetchStatus.ACTIVE;
                                            latestMessageDate = new Date();
                                            nextCycle = true;
                                            LogWriter.addEntry(55107, "Successfully Requested Log");

                                            // The report file is created now and closed
                                            // unsubmitted so that the ACTIVE pass can use its
                                            // field 9 as the local file for the download; it is
                                            // submitted only when the download succeeds.
                                            report = new ReportFile(device, "HddsEs1Log", 'I');

                                            report.closeReport(false);
                                        }
                                    }

                                    break;
                                }
                                case 404:           // some kind of failure
                                {
                                    errorCause = "(404) Not Completed";
                                    break;
                                }
                                case 500:
                                {
                                    errorCause = "(500) Internal Error";
                                    break;
                                }
                                default:
                                {
                                    errorCause = "Unexpected Error: "
                                        + httpClient.getStatusLine();
                                }
                            }

                            // All non-success prepare outcomes end here: the cause is logged and
                            // the fetch is marked FAILED, and with nextCycle still false the loop
                            // then ends.
                            if (errorCause != null)
                            {
                                LogWriter.addEntry(55508, errorCause);
                                logFetchStatus = LogFetchStatus.FAILED;
                            }

                            break;
                        }
                        case LogFetchStatus.ACTIVE_:
                        {
                            // Pointing the client at the report's file makes the retrieve body go
                            // straight into that file instead of into memory.
                            httpClient.setLocalFile(report.getFieldValue(9));

                            try
                            {
                                httpClient.get("http://" + ipInfo.host + ':' + ipInfo.port
                                    + "/hdds/HddsrasRetrieve");
                            }
                            catch (TelteTixException ie)
                            {                       // a 404 means the log is not ready yet
                                // The client raises an exception on a 404, but a 404 only means
                                // the log is not ready, so it is swallowed and the status switch
                                // below decides whether to retry; every other HTTP error goes to
                                // the outer handler.
                                if (ie.getMessage().indexOf("404") < 0)
                                    throw ie;
                            }

                            switch (logListener.getStatusCode())
                            {
                                case 200:
                                {                   // file data moved into local file
                                    logFetchStatus = LogFetchStatus.COMPLETE;
                                    report.submitReport();
                                    latestMessageDate = new Date();
                                    LogWriter.addEntry(55109, "Log Fetch Complete");
                                    break;
                                }
                                case 404:
                                {                   // log not ready yet, retry until timeout
                                    // Elapsed time is counted from the moment the device accepted
                                    // the prepare request. With the 10-second pause between
                                    // passes, retrieves run at about 10, 20 and so on up to 600
                                    // seconds, and the first check that finds more than 600000 ms
                                    // gone marks the fetch FAILED.
                                    if ((new Date().getTime() - latestMessageDate.getTime())
                                        > fetchTimeoutSeconds * 1000L)
                                    {
                                        logFetchStatus = LogFetchStatus.FAILED;
                                        errorCause = "TimeOut on Log Fetch";
                                    }
                                    else
                                    {
                                        nextCycle = true;
                                        logFetchStatus = LogFetchStatus.ACTIVE;
                                    }
                                    break;
                                }
                                case 500:
                                {
                                    errorCause = "(500) Internal Error";
                                    break;
                                }
                                default:
                                {
                                    // In this branch the cause only takes effect after the loop,
                                    // where the block below the catches marks the fetch FAILED.
                                    errorCause = "Unexpected Error: "
                                        + httpClient.getStatusLine();
                                }
                            }
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }

                // The pause happens outside the synchronized block, so the status object is not
                // held while the thread sleeps.
                if (nextCycle)
                    NetUtil.sleepMillis(10000);
            }
        }
        catch (TelteTixException ie)
        {
            LogWriter.addEntry(55610,
                "TelteTix Exception: " + ie);
            errorCause = "HTTP error";
        }
        catch (TooManyListenersException te)
        {
            LogWriter.addEntry(55611,
                "Too Many Listeners");
            errorCause = "Logic Error";
        }
        catch (MonitorThreadTerminateException ex)
        {
            LogWriter.addEntry(55612,
                "HDDS ES1 LOG FETCH THREAD TERMINATION EXCEPTION");
            errorCause = "Cancelled";
        }
        catch (RuntimeException rx)
        {
            // record the stack trace
            new StackTraceRecorder(rx);
            // Runtime faults set FAILED directly, with no cause text, so the cause block below
            // does not log them or restart the timer.
            logFetchStatus = LogFetchStatus.FAILED;
        }

        // A cause from any branch or handler is logged once here and stamps the time of the
        // failure.
        if (errorCause != null)
        {
            LogWriter.addEntry(55513, errorCause);
            logFetchStatus = LogFetchStatus.FAILED;
            latestMessageDate = new Date();
        }

        // A fetch still marked PENDING or ACTIVE when the thread ends is marked COMPLETE, so
        // beginCollection will accept a new request later.
        switch (logFetchStatus.getOrdinal())
        {
            case LogFetchStatus.ACTIVE_:
            case LogFetchStatus.PENDING_:
            {
                logFetchStatus = LogFetchStatus.COMPLETE;
                break;
            }
            default:
            {
                break;
            }
        }


        HitDFmon.INSTANCE.deregister(this);

        LogWriter.addEntry(55114,
            "HDDS ES1 Log Fetch Thread Ending");
    }


    /**
     * Writes the stored date in fields[0] and logs it; the latestMessageDate member that times the
     * log fetch is left unchanged.
     */
    void setLatestMessageDate(Date now)
    {
        ((DateField)fields[0]).setDate(now);
        LogWriter.addEntry(55415,
            "Set Latest Message Date: "
            + NetUtil.formatDate(now, NetUtil.slashDateTime));
    }


    /**
     * build a report with HddsEs1Sys data
     *
     * @param kind int - flag for which kind of data to display
     * @return String - an html or xml representation
     */
    static String layoutFields(int kind)
    {
        // Builds a throwaway record through the file constructor with a null file, only to obtain
        // its field layout; if that construction throws, the exception is ignored and a
        // placeholder paragraph is returned.
        HddsEs1Sys system = null;

        try
        {
            system = new HddsEs1Sys(null);
        }
        catch (Exception e)
        {// ignore exceptions
        }

        if (system == null)
        {
            return "<p>No HDDS(ES1)Sys object!</p>\n";
        }

        switch (kind)
        {
            case KIND_HTML:
            {
                return DataField.layoutHtmlDataStore(system.fields,
                    system.getKey(), "HDDS(ES1) Sys");
            }
            case KIND_XML:
            {
                // The field references are copied into an array two slots longer than fields, and
                // the slots past the copied fields stay null.
                DataField[] fieldCopies = new DataField[system.fields.length + 2];
                int index = 0;

                for (int i = 0; i < system.fields.length; i++)
                {
                    fieldCopies[i] = system.fields[i];
                }

                return DataField.layoutXmlReport(fieldCopies, (int[]) null, SYSTEM_AREA, "Report");
            }
            default:
            {
                return "<p>Bad Type: " + kind + "</p>\n";
            }
        }
    }


    /**
     * Logs a summary of this record followed by one line for each sub-object, going through the
     * sections in SECTION_ order and through each section in sorted key order.
     */
    void onInit()
    {
        FibreSubObject current = null;

        LogWriter.addEntry(55201,
            "  " + describe() + ' ' + "HDDS(ES1) Sys");

        for (int i = 0; i < SECTION_COUNT; i++)
        {
            Integer []keys = sortedKeys(i, true);

            for (int j = 0; j < keys.length; j++)
            {
                // The keys come from sortedKeys for the same section, so getSubObject is expected
                // to find an entry for each of them.
                current = getSubObject(i, keys [j]);
                LogWriter.addEntry(55202,
                    "   " + current.describe() + " " + current);
            }
        }
    }


    /**
     * fire off the log fetch thread.
     *
     * @return boolean - false if the thread could not be started
     */
    public boolean start()
    {
        // Locking the shared constant name string lets concurrent starts each take a different
        // suffix. The suffix is used and then advanced, so after a name ending in 'Z' it passes
        // 'Z' and is wrapped back to 'A'.
        synchronized (threadNamePrefix)
        {
            threadName = threadNamePrefix + threadSuffix++;

            if (threadSuffix > 'Z')
                threadSuffix = 'A';
        }

        try
        {
            logFetchThread = new Thread(this, threadName);
            // As a daemon thread it does not keep the JVM running when a fetch is still in
            // progress.
            logFetchThread.setDaemon(true);
            logFetchThread.start();
            LogWriter.addEntry(55116,
                "Created HDDS ES1 LogZip Fetch Thread [" + threadName + ']');
            return true;
        }
        catch (IllegalThreadStateException ie)
        {
            LogWriter.addEntry(55617,
                "FAILED TO START HDDS ES1 SERVICE THREAD " + ie);
            return false;
        }
    }


    /**
     * Refuses a new collection while one is PENDING or ACTIVE; otherwise marks it PENDING,
     * restarts the timer and starts a log thread unless one is still alive. An alive thread is
     * reused, because it reads logFetchStatus at the top of each pass.
     */
    boolean beginCollection()
    {
        switch (logFetchStatus.getOrdinal())
        {
            case LogFetchStatus.ACTIVE_:
            case LogFetchStatus.PENDING_:
            {                                       // a fetch is already in progress
                LogWriter.addEntry(55618,
                    "UNABLE TO START LOG COLLECTION" + logFetchStatus);
                return false;
            }
            default:
            {
                logFetchStatus = LogFetchStatus.PENDING;
                latestMessageDate = new Date();

                if ((logFetchThread == null)
                    || !logFetchThread.isAlive())
                    start();

                return true;
            }
        }
    }


    /**
     * Rewinds the walk so the next poll begins with status discovery at instance index 1.
     */
    void onClose()
    {
        pollState = PollState.STATUS_DISCOVERY;
        initIndex(1);
    }


    /**
     * Stores one SNMP reply and chooses the next pollState. In a discovery state, nextIndex checks
     * the returned OID; if it is rejected, the section is finished, the index is reset to 1 and
     * the walk moves on to the next section, and after message discovery the scan returns
     * ALL_DONE. If it is accepted, the state switches to the field state and falls through, so the
     * same reply is stored in the entry for instanceIndex[0], which is created on first sight.
     * When the entry's store method returns true, the state goes back to discovery for the next
     * instance.
     */
    ScanOutcome processData(String oid, byte []data)
    {
        HddsEs1Status status = null;
        HddsEs1Server server = null;
        HddsEs1Storage storage = null;
        HddsEs1Message message = null;
        int dataIdx = -1;

        // The value is kept as a String in the target field, and the reply OID becomes oidPrefix,
        // which the next GET in handleResponse reuses.
        target = new String(data);
        oidPrefix = SnmpOid.parseOid(oid);

        switch (pollState.getOrdinal())
        {
            case PollState.STATUS_DISCOVERY_:
            {
                // For example, a GETNEXT that returns the status column for instance 3 is accepted
                // here, the state becomes STATUS, and the value is stored in status entry 3.
                if (!nextIndex(oidPrefix))
                {
                    initIndex(1);
                    pollState = PollState.SERVER_DISCOVERY;
                    break;
                }

                pollState = PollState.STATUS;
            }                                       // falls through to store the entry
            case PollState.STATUS_:
            {
                dataIdx = instanceIndex[0];
                status = (HddsEs1Status)
                    subObjects[SECTION_STATUS].get(new Integer(dataIdx));
 
                if (status == null)
                {
                    status = new HddsEs1Status(dataIdx, this);
                    addSubObject(SECTION_STATUS, status);
                }

                if (status.store(oidPrefix,
                    target))
                    pollState = PollState.STATUS_DISCOVERY;

                break;
            }
            case PollState.SERVER_DISCOVERY_:
            {
                if (!nextIndex(oidPrefix))
                {
                    initIndex(1);
                    pollState = PollState.STORAGE_DISCOVERY;
                    break;
                }

                pollState = PollState.SERVER;
            }                                       // falls through to store the entry
            case PollState.SERVER_:
            {
                dataIdx = instanceIndex[0];
                server = (HddsEs1Server)
                    subObjects[SECTION_SERVER].get(new Integer(dataIdx));

                if (server == null)
                {
                    server = new HddsEs1Server(dataIdx, this);
                    addSubObject(SECTION_SERVER, server);
                }

                if (server.storeField(oidPrefix,
                    target))
                    pollState = PollState.SERVER_DISCOVERY;
                break;
             }
            case PollState.STORAGE_DISCOVERY_:
            {
                if (!nextIndex(oidPrefix))
                {
                    initIndex(1);
                    pollState = PollState.MESSAGE_DISCOVERY;
                    break;
                }

                pollState = PollState.STORAGE;
            }                                       // falls through to store the entry
            case PollState.STORAGE_:
            {
                dataIdx = instanceIndex[0];
                storage = (HddsEs1Storage)
                    subObjects[SECTION_STORAGE].get(new Integer(dataIdx));

                if (storage == null)
                {
                    storage = new HddsEs1Storage(dataIdx, this);
                    addSubObject(SECTION_STORAGE, storage);
                }

                if (storage.store(oidPrefix,
                    target))
                    pollState = PollState.STORAGE_DISCOVERY;
                break;
            }
            case PollState.MESSAGE_DISCOVERY_:
            {
                // Message is the last section, so the end of its walk ends the whole scan instead
                // of moving to another section.
                if (!nextIndex(oidPrefix))
                    return ScanOutcome.ALL_DONE;

                pollState = PollState.MESSAGE;
            }                                       // falls through to store the entry
            case PollState.MESSAGE_:
            {
                dataIdx = instanceIndex[0];
                message = (HddsEs1Message)
                    subObjects[SECTION_MESSAGE].get(new Integer(dataIdx));

                if (message == null)
                {
                    message = new HddsEs1Message(dataIdx, this);
                    addSubObject(SECTION_MESSAGE, message);
                }

                if (message.storeField(oidPrefix,
                    target))
                    pollState = PollState.MESSAGE_DISCOVERY;

                break;
            }
            default:
            {
                // A state with no case here is reported as a scan error.
                return ScanOutcome.ERROR;
            }
        }

        return ScanOutcome.CARRY_ON;

    }


    /**
     * Enumeration for polling state
     */
    private static final class PollState
        implements Serializable, Comparable
    {
        /**
         * One shared instance exists per state, and the int constant after each instance repeats
         * its ordinal so that the state can be used as a switch label through getOrdinal. Equality
         * and hashing use identity, and clone is blocked so that no other copies appear. Ordinals
         * run 0 to 7, so the difference in compareOrdinal cannot overflow.
         */
        public static final PollState STATUS_DISCOVERY =
            new PollState("statusDiscovery", 0);

        public static final int STATUS_DISCOVERY_ = 0;

        public static final PollState STATUS = new PollState("status", 1);

        public static final int STATUS_ = 1;

        public static final PollState SERVER_DISCOVERY =
            new PollState("serverDiscovery", 2);

        public static final int SERVER_DISCOVERY_ = 2;

        public static final PollState SERVER = new PollState("server", 3);

        public static final int SERVER_ = 3;

        public static final PollState STORAGE_DISCOVERY =
            new PollState("storageDiscovery", 4);

        public static final int STORAGE_DISCOVERY_ = 4;

        public static final PollState STORAGE = new PollState("storage", 5);

        public static final int STORAGE_ = 5;

        public static final PollState MESSAGE_DISCOVERY =
                new PollState("messageDiscovery", 6);

        public static final int MESSAGE_DISCOVERY_ = 6;

        public static final PollState MESSAGE = new PollState("message", 7);

        public static final int MESSAGE_ = 7;


        private final String label;

        private final int ordinal;


        private PollState(String label, int ordinal)
        {
            this.ordinal = ordinal;
            this.label = label;
        }


        protected final Object clone()
            throws CloneNotSupportedException
        {
            throw new CloneNotSupportedException();
        }


        public int compareOrdinal(PollState another)
        {
            return this.ordinal - another.ordinal;
        }


        public final boolean equals(Object other)
        {
            return this == other;
        }


        /**
         * Returns the class itself when it extends Object directly, otherwise its superclass.
         */
        public final Class declaringType()
        {
            Class clazz = getClass();
            Class superclass = clazz.getSuperclass();

            return (superclass == Object.class
                ? clazz
                : superclass);
        }


        public final int hashCode()
        {
            return System.identityHashCode(this);
        }


        public final String getLabel()
        {
            return label;
        }


        public final int getOrdinal()
        {
            return ordinal;
        }


        public int compareTo(Object other)
        {
            return compareOrdinal((PollState)other);
        }


        public String toString()
        {
            return label;
        }

    }


    /**
     * status of the log fetch operation
     */
    private static final class LogFetchStatus
        implements Serializable, Comparable
    {
        /**
         * Works like PollState. Only PENDING and ACTIVE have int mirrors, so NEVER, COMPLETE and
         * FAILED reach only the default branches of the switches; for example COMPLETE, with
         * ordinal 3, lets beginCollection start a new fetch. Equality is by identity, so each
         * status is compared as the single shared instance.
         */
        public static final LogFetchStatus NEVER =
            new LogFetchStatus("never", 0);

        public static final LogFetchStatus PENDING =
            new LogFetchStatus("pending", 1);

        public static final int PENDING_ = 1;

        public static final LogFetchStatus ACTIVE =
            new LogFetchStatus("active", 2);

        public static final int ACTIVE_ = 2;

        public static final LogFetchStatus COMPLETE =
            new LogFetchStatus("complete", 3);

        public static final LogFetchStatus FAILED =
            new LogFetchStatus("failed", 4);


        private final String label;

        private final int ordinal;


        private LogFetchStatus(String label, int ordinal)
        {
            this.ordinal = ordinal;
            this.label = label;
        }


        protected final Object clone()
            throws CloneNotSupportedException
        {
            throw new CloneNotSupportedException();
        }


        public int compareOrdinal(LogFetchStatus another)
        {
            return this.ordinal - another.ordinal;
        }


        public final boolean equals(Object other)
        {
            return this == other;
        }


        public final Class declaringType()
        {
            Class clazz = getClass();
            Class superclass = clazz.getSuperclass();

            return (superclass == Object.class
                ? clazz
                : superclass);
         }


        public final int hashCode()
        {
            return System.identityHashCode(this);
         }


        public final String getLabel()
        {
            return label;
        }


        public final int getOrdinal()
        {
            return ordinal;
        }


        public int compareTo(Object other)
        {
            return compareOrdinal((LogFetchStatus)other);
        }


        public String toString()
        {
            return label;
        }
    }
}
