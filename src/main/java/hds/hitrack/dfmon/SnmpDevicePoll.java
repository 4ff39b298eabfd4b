/*
 * Runs one SNMP poll of a fibre device each time pollOverview is called, on a thread that owns a
 * single Snmpmgr bound to a local port offset by its pool id. pollOverview resets per-poll state
 * and validates the device's site id, first address and security entry. findPath then tries each
 * local interface until a probe is answered, using configureSnmp to set up community or v3
 * security. The main loop either walks objects with get-next until the device type is identified,
 * or hands the manager to the type handler until it reports done or error, and shouldContinuePoll
 * stops it on deadline, retry exhaustion or the operation limit. The handler's report then sets
 * the device status and summary; configuration values are static, shared by every instance and
 * reloaded by readConfig.
 */
package hds.hitrack.dfmon;

import pelmelor.PelmeLorException;
import pelmelor.Snmpmgr;
import pelmelor.SnmpmgrBadPacketEvent;
import pelmelor.SnmpmgrDiscoveryRequestEvent;
import pelmelor.SnmpmgrDiscoveryResponseEvent;
import pelmelor.SnmpmgrErrorEvent;
import pelmelor.SnmpmgrEventListener;
import pelmelor.SnmpmgrHashPasswordEvent;
import pelmelor.SnmpmgrInformRequestEvent;
import pelmelor.SnmpmgrPacketTraceEvent;
import pelmelor.SnmpmgrReportEvent;
import pelmelor.SnmpmgrResponseEvent;
import pelmelor.SnmpmgrTrapEvent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.TooManyListenersException;

/**
 * Controls the execution of a single SNMP device scan. There is one of
 *  these per thread.
 */
final class SnmpDevicePoll extends DevicePoll implements SnmpmgrEventListener
    {

    static private final int DEFAULT_TIMEOUT_MS = 30000; // 30 seconds

    //	= = = =     Local Data     = = = =

    static private int snmpTimeout = 9;// default when not in config
    /**
     * Once retryCount exceeds this, shouldContinuePoll ends the poll; with 5, the loop stops when
     * retryCount reaches 6.
     */
    static private int maxIterations = 5;// default
    /**
     * Maximum poll length in seconds; resetPollState turns it into pollDeadline, and a value of 0
     * or less disables the deadline check.
     */
    static private int maxPollPeriod = 600;// default
    /**
     * Set only through setPollSeq and shared by every instance.
     */
    static private int pollSeq = 150;// default
    /**
     * Base local UDP port; each instance binds pollPort + poolId, so pool 3 uses 6164 with the
     * default.
     */
    static private int pollPort = 6161;
    /**
     * Ceiling on opCount for one poll; the poll aborts once opCount exceeds it, so 999 allows 999
     * operations and stops after the 1000th, while 0 or less turns the check off.
     */
    static private int opLimit = 999;
    /**
     * Names indexed by SNMP error-status value, from 0 for no error up to 18.
     */
    static private final String[] errorNames =
        { "Okay", "Too Big", "No Such Name", "Bad Value", "Read Only", "General Error", "No Access",
            "Wrong Object Type", "Wrong Length", "Wrong Encoding", "Wrong Value", "No Creation",
            "Inconsistent Value", "Resource Unavailable", "Commit Failed",
            "Undo Failed", "Authorization Error", "Not Writable", "Inconsistent Name" };

    /**
     * Formats the pool id as the thread name with at least two digits, so pool 7 becomes SP07 and
     * pool 123 becomes SP123.
     */
    private static final DecimalFormat threadNameFormat = new DecimalFormat("SP00");

    /**
     * Time of the last configuration load; readConfig passes it to Config.isBeforeStartup to
     * decide whether to reload, locks on it, and replaces it after loading.
     */
    static private Date configTime = new Date(0L);

    /**
     * True when device field 0 reads mibwalk in any case; fetchNextObject then only records and
     * logs each OID instead of detecting the type.
     */
    private boolean mibWalk;
    private String securityName;
    /**
     * Device field 4 as it was before timeout messages overwrote it, restored by flushErrorState;
     * unknownValue means nothing has been saved yet.
     */
    private String statusText;
    /**
     * OID sent in the next get-next request, replaced by the OID the reply returns; in pollObjects
     * it holds the last OID stored.
     */
    private String currentOid;
    private static String unknownValue = "*unknown";
    /**
     * Entry found by validateDevice from device field 15; its field type chooses community (1) or
     * v3 (4) setup, and its labels give names and credentials.
     */
    private Field securityConfig;

    /**
     * Type/sub-type handler of the device being polled.
     */
    private SnmpDeviceBase deviceType;  // class implementing type

    /**
     * Created in the constructor with this object registered as its listener, so its event
     * callbacks arrive on the methods at the end of this class.
     */
    private Snmpmgr snmpManager;
    private FibreDevice device;         // target device being polled

    /**
     * First address of the device, set by validateDevice; findPath resolves local interfaces from
     * it and marks the one that answered.
     */
    private LocalAddressEntry hostPort;

    /**
     * Cleared by every path that ends the poll; shouldContinuePoll returns false as soon as it is
     * false.
     */
    private boolean pollRunning;
    /**
     * Set after any successful fetch; it picks the timeout message and decides whether results are
     * processed after the loop.
     */
    private boolean hasData;
    /**
     * Set only when the handler returns ALL_DONE; results are validated and reported only when it
     * is true.
     */
    private boolean needsUpdate;
    /**
     * resetRetries sets it to 1 and each loop pass adds one, while flushErrorState resets it only
     * when above 1; so under steady success it moves between 1 and 2, and failures make it climb.
     */
    private int retryCount;
    private Date pollDeadline;
    /**
     * Counts successful fetches; used for the operation limit and as the divisor of the average
     * fetch time.
     */
    private long opCount;
    /**
     * Fetch durations in milliseconds, measured around handleResponse in pollObjects.
     */
    private long totalFetchTime;
    private long minFetchTime;
    private long maxFetchTime;
    /**
     * Value bytes of the last get-next reply as a String, passed to detectType.
     */
    private String lastValue;
    private String typeName;
    /**
     * Value bytes of the last object read; a null value is replaced by one zero byte in
     * fetchNextObject.
     */
    private byte[] lastBytes;

    //	= = = =     Constructors and Finalizers     = = = =

    /**
     * Constructor for SNMP devices.
     */
    SnmpDevicePoll(int poolId)
        {
        super(poolId);

        // Loads the shared settings before pollPort is used to choose the local port below.
        readConfig();

        threadName = threadNameFormat.format(poolId);

        controller = PollControl.snmpControl;

        // Puts the shared timestamp back to the epoch, so the isBeforeStartup check in readConfig
        // is made against it again at the next poll.
        configTime = new Date(0L);
        try
            {
            snmpManager = new Snmpmgr();
            snmpManager.addSnmpmgrEventListener(this);
            // Each pool member gets its own local port, e.g. pool 2 binds 6163 with the default
            // base.
            snmpManager.setLocalPort(pollPort + poolId);
            }
        catch (PelmeLorException ex)
            {
            // Setup failures are only logged; the thread is still started below.
            LogWriter.addEntry(30601, "UNABLE TO START SNMP SERVICE: " + ex);
            }
        catch (TooManyListenersException ex)
            {
            LogWriter.addEntry(30602, "TOO MANY LISTENERS !");
            }
        // Starts the poll thread only after the name, controller and manager are set.
        start();
        }

    //	= = = =     Poll Control     = = = =

    boolean shouldContinuePoll()
        {
        // Any earlier stop (abort, ALL_DONE, detection failure) takes effect here before the other
        // checks.
        if (!pollRunning)
            return false;

        // The deadline check runs only when maxPollPeriod is positive; on expiry the poll ends
        // without an update and a failure is reported.
        if ((maxPollPeriod > 0) && (new Date().after(pollDeadline)))
            {
            pollRunning = false;
            needsUpdate = false;
            reportFailure(2, "Poll Time Exceeded", "Poll Time Exceeded");
            device.updateStatus(15, 3);
            LogWriter.addEntry(30640, "Device: " + device.toString() + " - max Poll Time Exceeded");
            return false;
            }

        // Starting from resetRetries at 1, five consecutive timeouts raise retryCount to 6 and end
        // the poll; after a success leaves it at 2, four more timeouts reach 6.
        if (retryCount > maxIterations)
            {
            pollRunning = false;
            needsUpdate = false;
            LogWriter.addEntry(30508, "Poll ended after execessive timeouts");
            // Puts back the status text saved before the timeout messages, unless nothing was
            // saved.
            if (!statusText.equals(unknownValue))
                {
                device.setField(4, statusText);
                }
            // A device that answered at least once is reported as timed out; one that never
            // answered is reported as not responding.
            if (hasData)
                reportFailure(2, "Timed Out", "Timeout Count Exhausted");
            else
                reportFailure(2, "No Response", "Timed Out With No Response");
            return false;
            }

        // Builds an HTML explanation naming the SnmpOpLimit setting and aborts the poll.
        if (opLimit > 0 && opCount > opLimit)
            {
            StringBuilder body = new StringBuilder();
            body.append("<p>Too many SNMP operations have been performed in the current poll.");
            body
                    .append("<br>"
                            + "The poll has been terminated after " + opCount + " operations.");
            body
                    .append("<br>This limit is defined by"
                            + " 'SNMPopLimit' in the configuration file.</p>");
            abortWithMessage("Max Poll Count Exceeded", body.toString());
            return false;
            }

        return true;
        }

    /**
     * Returns true only when the message is exactly "Timeout." or contains "Bad packet"; then it
     * logs the attempt and shows it in device field 4. Any other failure returns false so the
     * caller aborts.
     */
    private boolean handleTimeout(String condition, int retryCount)
        {
        if (!condition.equals("Timeout.") && condition.indexOf("Bad packet") < 0)
            return false;

        // The OID is read only for the log line; if reading it fails, the placeholder is kept.
        String objId = "*unknown*";
        try
            {
            objId = snmpManager.getObjId(1);
            }
        catch (PelmeLorException ex1)
            {
            // empty
            }
        LogWriter.addEntry(30113, condition + " #" + retryCount + ", " + device.toString()
                + " ObjId: " + objId);
        // On the first retry the current field 4 text is saved so flushErrorState can restore it
        // later.
        if (retryCount == 1)
            statusText = device.getField(4);
        // Shows the attempt on the device, e.g. "Timeout. #3".
        device.setField(4, condition + " #" + retryCount);
        return true;
        }

    /**
     * Sends one get-next for currentOid and advances currentOid to the OID returned. While the
     * type is unknown, each value is offered to detectType; once getSystemData yields a handler,
     * deviceType is no longer null and the next loop pass in pollOverview calls pollObjects
     * instead.
     */
    private void fetchNextObject()
        {
        boolean gotIt = false;
        if (Config.hasFlag(1088))
            {
            LogWriter.addEntry(30409, "Fetching OID: " + currentOid);
            }
        // Kept to compare with the reply's OID: an agent that returns the requested OID again
        // would make the walk repeat forever.
        String oldOid = currentOid; // check for loop
        try
            {
            // A single varbind is requested each time.
            snmpManager.setObjCount(1);
            snmpManager.setObjId(1, currentOid);
            snmpManager.sendGetNextRequest();
            // An empty reply leaves opCount and retryCount unchanged here, so repeated empty
            // replies end the poll through the retry limit in shouldContinuePoll.
            if (snmpManager.getObjCount() < 1)
                {
                LogWriter.addEntry(30210, "Received No Objects");
                return;
                }
            currentOid = snmpManager.getObjId(1);
            lastBytes = snmpManager.getObjValue(1);
            gotIt = true;
            }
        catch (PelmeLorException ex)
            {
            // A timeout or bad packet returns quietly so the next pass retries the same OID; any
            // other failure reports it and disables polling of the device.
            if (!handleTimeout(
                    ex.getMessage(), retryCount))
                {
                LogWriter.addEntry(30614, "IP WORKS FAILURE: " + ex);
                reportFailure(2, "SNMP Command Failed", "SNMP Command Failed");

                StringBuilder body = new StringBuilder();
                body.append("<p>An SNMP operation has failed during the poll.");
                body.append("<br>Polling has has been disabled on this device. ");
                body.append("<br>Investigate the cause of the failure (see today's logfile)");
                body.append(" before re-enabling this device.</p>");
                abortWithMessage("SNMP Command Failed", body.toString());
                return;
                }
            return;
            }

        // A good reply clears any timeout state shown on the device.
        flushErrorState();            // clear any error state

        // A null value becomes a single zero byte so the String conversion below always has input.
        if (lastBytes == null || gotIt == false)
            {
            lastBytes = new byte[1];  // single '\0' when no value was fetched
            }

        // Converted with the platform default character set.
        lastValue = new String(lastBytes);

        if (gotIt && currentOid.equals(oldOid))
            {
            pollRunning = false;
            StringBuilder body = new StringBuilder();
            body.append("<p>The data sequence requested is repeating.");
            body.append("<br>Investigate the cause of the failure (see today's logfile)");
            body.append(" before re-enabling this device.</p>");
            abortWithMessage("SNMP Loop Detected", body.toString());
            }

        opCount++;
        hasData = true;
        // During a MIB walk each OID is written to field 1 and logged; no type detection is done,
        // so the walk runs until a limit, a loop or an error ends it.
        if (mibWalk)
            {
            device.setField(1, currentOid);
            LogWriter.addEntry(30111, "MW: " + currentOid + " = " + lastValue);
            }
        else
            {
            // A false result ends the poll after this pass without an update; the handler lookup
            // below still runs.
            if (!device.detectType(lastValue))
                {
                pollRunning = false;
                needsUpdate = false;
                }
            deviceType = device.getSystemData();
            // With no handler the poll aborts, except when the low four status bits equal 3;
            // either way deviceType stays null and the method returns.
            if (deviceType == null)
                {
                if ((device.getStatusBits() & 0xf) != 3)
                    {
                    StringBuilder body = new StringBuilder();
                    body.append("<p>Hi-Track has not been able poll this device because");
                    body.append(" the device type cannot be identified.</p>");
                    abortWithMessage("Failed to Determine Type", body.toString());
                    }
                return;
                }
            // For versions below 3 the manager's version is aligned with the value getRetryCount
            // returns, e.g. a version 1 manager and a value of 2 switch to 2 and log the change; a
            // v3 session is left alone.
            if (snmpManager.getSNMPVersion() < 3)
                if (snmpManager.getSNMPVersion() != deviceType.getRetryCount())
                    {
                    LogWriter
                            .addEntry(30142, "SNMP Version was: " + snmpManager.getSNMPVersion()
                                    + ",  will be: " + deviceType.getRetryCount());
                    try
                        {
                        snmpManager.setSNMPVersion(deviceType.getRetryCount());
                        }
                    catch (PelmeLorException ex)
                        {
                        LogWriter.addEntry(30643, "Failed to set SNMP " + deviceType.getRetryCount()
                                + " - " + ex);
                        }
                    }

            // Called on the new handler, as pollOverview does before the loop when the handler is
            // already known.
            deviceType.onClose();
            }
        }

    /**
     * Runs one request cycle through the handler: handleResponse drives the manager and is timed,
     * then each returned object is passed to processData, whose result decides whether the poll
     * continues.
     */
    private void pollObjects()
        {
        int objCount;
        // Grows by OID length plus value length plus 3 per object, e.g. a 20-character OID with a
        // 4-byte value adds 27, and is passed with the object count to adjustFetchCount.
        int requestSize = 128;        // minimum request size
        long startTime = new Date().getTime();
        try
            {
            deviceType.handleResponse(snmpManager);
            hasData = true;
            long fetchDuration = new Date().getTime() - startTime;
            // The first operation seeds the minimum so the initial zero does not stay the smallest
            // time.
            if (opCount == 0)
                minFetchTime = fetchDuration; // first time
            opCount++;
            totalFetchTime += fetchDuration;
            if (fetchDuration > maxFetchTime)
                maxFetchTime = fetchDuration;
            if (fetchDuration < minFetchTime)
                minFetchTime = fetchDuration;

            flushErrorState();        // clear any error state
            // setDate2 receives 7 before objects are stored and 8 once the handler reports
            // ALL_DONE.
            device.setDate2(7);
            for (objCount = 1; objCount <= snmpManager.getObjCount(); objCount++)
                {
                currentOid = snmpManager.getObjId(objCount);
                lastBytes = snmpManager.getObjValue(objCount);
                requestSize += currentOid.length() + lastBytes.length + 3;
                if (Config.hasFlag(64))
                    LogWriter.addEntry(30412, "[" + opCount + "] Storing OID: " + currentOid
                            + " = " + new String(lastBytes));
                // ERROR reports the failure, sets status bits on the host port and continues into
                // default, which stops the poll. The loop does not break, so any remaining objects
                // in the reply are still processed.
                switch (deviceType.processData(currentOid, lastBytes))
                    {
                case CARRY_ON:
                    break;
                case ALL_DONE:
                    needsUpdate = true;
                    pollRunning = false;
                    device.setDate2(8);
                    break;
                case ERROR:
                    reportFailure(2, "Poll Failed", "SNMP Poll Failure");
                    needsUpdate = false;
                    if (hostPort != null)
                        hostPort.setStatusBits(240, 16);
                default:
                    pollRunning = false;
                    break;
                    }
                hasData = true;
                }

            }
        catch (PelmeLorException ex)
            {
            // Timeouts return quietly for a retry on the next pass; other failures report and
            // abort. Both return before adjustFetchCount.
            if (!handleTimeout(
                    ex.getMessage(), retryCount))
                {
                LogWriter.addEntry(30614, "IP WORKS FAILURE: " + ex);
                reportFailure(2, "SNMP Command Failed", "SNMP Command Failed");
                StringBuilder body = new StringBuilder();
                body.append("<p>An SNMP operation by Hi-Track has failed.");
                body.append("<br>Polling has been disabled on this device. ");
                body.append("<br>Investigate the cause of the failure (see today's logfile)");
                body.append(" before re-enabling this device.</p>");
                abortWithMessage("SNMP Command Failed", body.toString());
                }
            return;
            }

        // Only a successful cycle feeds the object count and size back to the handler.
        deviceType.adjustFetchCount(snmpManager.getObjCount(), requestSize);
        }

    /**
     * Starts retry counting at 1 and saves field 4 as the text to restore after errors.
     */
    private void resetRetries()
        {
        retryCount = 1;
        statusText = device.getField(4);
        }

    /**
     * Acts only after a retry has happened (retryCount above 1), restoring field 4 and restarting
     * the count at 1.
     */
    private void flushErrorState()
        {
        if (retryCount > 1)
            {
            // changing device status
            device.setField(4, statusText);
            resetRetries();
            }
        }

    private void resetPollState()
        {
        // Configuration is read first so the deadline below uses the current maxPollPeriod.
        readConfig();
        retryCount = 0;
        opCount = 0;
        totalFetchTime = 0;
        minFetchTime = 0;
        maxFetchTime = 0;
        mibWalk = false;
        hasData = false;
        needsUpdate = false;
        pollRunning = true;
        currentOid = null;
        lastValue = null;
        lastBytes = null;
        // With the default 600 seconds the deadline lies ten minutes ahead.
        pollDeadline = new Date(new Date().getTime() + (maxPollPeriod * 1000));
        deviceType = device.getSystemData();
        // typeName is used only in the start-of-poll log line.
        typeName = deviceType == null ? "unknown" : deviceType
                .describeField(-1);
        securityName = "*unknown*";
        statusText = unknownValue;
        }

    //	= = = =     Implementation of DevicePoll     = = = =

    public void pollOverview(Device target)
        {
        try
            {
            // The cast requires a FibreDevice; any other Device type throws ClassCastException,
            // which the RuntimeException handler below catches.
            device = (FibreDevice) target;
            resetPollState();

            // Polling starts only if the device validates and findPath finds a path; findPath also
            // leaves the manager configured and active.
            if (validateDevice())
                if (findPath() == true)
                    {
                    LogWriter.addEntry(30107, "Starting Poll for " + device.toString() + " type="
                            + typeName + ", Local I/f: " + snmpManager.getLocalHost()
                            + ", Remote Port: " + snmpManager.getRemoteHost() + ", Security ID: "
                            + securityName);

                    mibWalk = device.getField(0)
                            .equalsIgnoreCase("mibwalk");

                    // An unknown type starts a get-next walk at the device's walk start OID; a
                    // known handler gets onClose instead.
                    if (deviceType == null)
                        currentOid = device.getMibWalkStart();
                    else
                        deviceType.onClose();

                    // Retry counting restarts here, since findPath left its own count behind.
                    resetRetries();

                    while (shouldContinuePoll())
                        {
                        if (deviceType == null)
                            fetchNextObject();
                        else
                            pollObjects();

                        // Incremented after every pass, successful or not; see flushErrorState for
                        // how success keeps it low.
                        retryCount++;
                        }
                    }

            // The manager is deactivated whether or not the poll ran.
            try
                {
                snmpManager.setActive(false);
                }
            catch (PelmeLorException ex1)
                {
                LogWriter.addEntry(30600, "FAILED TO DEACTIVATE SERVICE: " + ex1);
                }

            if (deviceType != null)
                deviceType.onPoll(device);

            synchronized (this)
                {
                // When the low four status bits are 0 or 3, the results are discarded.
                if ((device.getStatusBits() & 0xf) == 0
                        || (device.getStatusBits() & 0xf) == 3)
                    {
                    LogWriter.addEntry(30146, "Device No Longer Active");
                    return;
                    }

                device.refresh();

                // hasData true implies opCount is at least 1, so the average below never divides
                // by zero.
                if (!hasData)
                    {
                    LogWriter.addEntry(30515, "Failed to fetch any objects");
                    return;
                    }

                if (Config.hasFlag(1088))
                    LogWriter.addEntry(30116, "Average Fetch Time: " + (totalFetchTime / opCount)
                            + " mSec,  Longest: " + maxFetchTime + " mSec,  Shortest: "
                            + minFetchTime + " mSec");

                // Results are used only when the handler finished with ALL_DONE.
                if (deviceType != null && needsUpdate)
                    {
                    deviceType.discardUnscanned();

                    // Invalid data is reported and the device is released without a status update.
                    if (!deviceType.validateData(device))
                        {
                        reportFailure(2, "Invalid Data", "Invalid Data");
                        device.allocate();
                        return;
                        }

                    ReportBuilder report = deviceType.buildReport(device);
                    // Status and summary are written only while the low four status bits are
                    // neither 0 nor 3.
                    if ((device.getStatusBits() & 0xf) != 0
                            && (device.getStatusBits() & 0xf) != 3)
                        {
                        // Status is 1 unless there are critical entries, then 4; e.g. 2 errors and
                        // 1 warning give status 4 and summary "2 Errors, 1 Warning".
                        int status = 1;
                        StringBuffer summary = new StringBuffer();
                        appendCount(report.criticalCount, summary, "Error");
                        appendCount(report.warningCount, summary, "Warning");
                        if (report.criticalCount > 0)
                            status = 4;
                        // With exactly one critical entry, the report text replaces the counts as
                        // the summary.
                        if (report.criticalCount == 1)
                            {
                            summary.setLength(0); // blat prior text
                            summary.append(report.report.toString());
                            }

                        // A truncated report is also raised as a failure, with the summary as its
                        // id.
                        if (report.truncated)
                            reportFailure(4, summary.toString(), report.report.toString());

                        if (summary.length() == 0)
                            summary.append("Okay");
                        device.updateStatus(15, status);
                        device.setField(4, summary.toString());
                        device.allocate();
                        }
                    }
                }
            }
        catch (RuntimeException ex)
            {
            // Any runtime failure in the poll is logged, the manager is deactivated and the stack
            // trace is recorded, so the thread survives.
            LogWriter.addEntry(30600, "THREAD FAILURE: SnmpPoll: " + ex);
            try
                {
                snmpManager.setActive(false);
                }
            catch (PelmeLorException ex1)
                {
                // empty
                }
            new StackTraceRecorder(ex);
            }

        }

    //	= = = =     Local Methods     = = = =

    static void readConfig()
        {
        // Reloads only when Config.isBeforeStartup reports the stored time; each key that is
        // absent keeps the current value.
        if (Config.isBeforeStartup(configTime))
            synchronized (configTime)
                {
                LogWriter.addEntry(30145, "Reading Configuration");
                configTime = new Date();
                snmpTimeout = Config.getIntValueOrDefault("SnmpTimeout", snmpTimeout);
                maxIterations = Config.getIntValueOrDefault("Snmpiterations", maxIterations);
                maxPollPeriod = Config.getIntValueOrDefault("SnmpMaxPeriod", maxPollPeriod);
                pollPort = Config.getIntValueOrDefault("SnmpPollPort", pollPort);
                opLimit = Config.getIntValueOrDefault("SnmpOpLimit", opLimit);
                }
        }

    @Override
	protected boolean reportFailure(int maxFailures, String errorId, String errorMessage)
        {
        // When the base class reports the failure as recorded, the handler (if any) gets
        // onComplete for the device.
        boolean updated = super.reportFailure(maxFailures, errorId, errorMessage);

        if (updated && deviceType != null)
            deviceType.onComplete(device);

        return updated;
        }

    /**
     * Points the manager at the device from the given local interface and sets up security;
     * returns false when setup fails, aborting the poll for unresolvable addresses, invalid
     * security types and id errors.
     */
    private boolean configureSnmp(InetAddress localPort)
        {
        try
            {
            String destPort = hostPort.getIpName();
            // The manager is deactivated before its hosts and ports change and reactivated at the
            // end.
            snmpManager.setActive(false);

            // 161, the standard SNMP agent port, is passed alongside the address name; the port
            // used is whatever IpAddressPort yields.
            final IpAddressPort host = new IpAddressPort(destPort, 161);

            // The name is resolved to a literal address; failure raises UnknownHostException,
            // handled below.
            snmpManager.setRemoteHost(InetAddress.getByName(host.host).getHostAddress());

            snmpManager.setRemotePort(host.port);

            snmpManager.setLocalHost(localPort.getHostAddress());

            snmpManager.setTimeout(snmpTimeout);

            switch (securityConfig.getFieldType())
                {
            case 1:
                if (deviceType != null)
                    {
                    // With a known handler the version comes from its getRetryCount; otherwise the
                    // status bits choose version 2 or 1.
                    snmpManager.setSNMPVersion(deviceType.getRetryCount());
                    }
                else
                    {
                    if ((device.getStatusBits() & 0xff0) == 368)
                        {
                        snmpManager.setSNMPVersion(2);
                        }
                    else
                        snmpManager.setSNMPVersion(1);
                    }
                snmpManager.setCommunity(securityConfig.getLabel(1));
                // the community string is a secret, so it is kept out of the logged name
                securityName = "V1:" + securityConfig.getLabel(0);
                break;
            case 4:
                // v3 uses authentication protocol 1, with the user from label 1 and the password
                // from label 2.
                snmpManager.setSNMPVersion(3);
                snmpManager
                        .setAuthenticationProtocol(1);
                snmpManager.setUser(securityConfig.getLabel(1));
                snmpManager.setAuthenticationPassword(securityConfig
                        .getLabel(2));
                // The logged name shows label 0 and the user, never the password.
                securityName = "V3:" + securityConfig.getLabel(0) + " ("
                        + securityConfig.getLabel(1) + ')';
                break;
            default:
                StringBuilder detail = new StringBuilder();
                detail.append("<p>The Security type is invalid - this is used to select");
                detail.append(" the SNMP version.  The Security Type is selected in");
                detail.append(" 'User Management' and must be either 'SNMP Community'");
                detail.append(" or 'SNMP v3'.</p>");
                abortWithMessage("Invalid Security Type", detail.toString());
                return false;
                }

            snmpManager.setActive(true);
            return true;
            }
        catch (UnknownHostException ex)
            {
            StringBuilder detail = new StringBuilder();
            detail.append("<p>The IP address is not valid, or cannot be resolved.");
            detail.append("<br>Modify the device IP address, then re-enable the device.</p>");
            abortWithMessage("Cannot Resolve IP Address", detail.toString());
            return false;
            }
        catch (PelmeLorException ex)
            {
            // A manager failure is logged and the manager deactivated; it returns false without
            // aborting, so findPath simply ends.
            LogWriter.addEntry(30627, "IP Works Setup Failed: " + ex);
            try
                {
                snmpManager.setActive(false);
                }
            catch (PelmeLorException ex1)
                {
                LogWriter.addEntry(30627, "Failed to DeActivate: " + ex1);
                }
            return false;
            }
        catch (NumberFormatException ex)
            {
            // The OID read is only for the log line before the poll is aborted.
            String objId = "*unknown*";
            try
                {
                objId = snmpManager.getObjId(1);
                }
            catch (PelmeLorException ex1)
                {
                // empty
                }
            LogWriter.addEntry(30500, "(setup) SNMP Id Error: [" + objId + "] - "
                    + ex.getMessage());
            StringBuilder body = new StringBuilder();
            body.append("<p>Hi-Track is not able to match the incoming responses from");
            body.append(" the device to the outgoing requests.</p>");
            abortWithMessage("SNMP Id Error", body.toString());
            return false;
            }
        }

    /**
     * Appends "n name" with a plural s and a comma separator, e.g. 1 then 2 give "1 Error, 2
     * Warnings"; a count of 0 adds nothing.
     */
    private void appendCount(int count, StringBuffer summary, String name)
        {
        if (count > 0)
            {
            if (summary.length() > 0)
                summary.append(", ");
            summary.append(count);
            summary.append(' ');
            summary.append(name);
            if (count > 1)
                summary.append("s");
            }
        }

    // = = = =     Local Methods     = = = =

    private boolean findPath()
        {
        // Tries each local interface in turn, configuring the manager and probing the device, and
        // stops at the first answer, marking that interface resolved on the host port.
        boolean status = false;
        InetAddress[] localIfs = hostPort.resolveAddresses();

        // Try each local I/f card up to max count (may be single I/f).
        for (int idx = 0; !status && idx < localIfs.length; idx++)
            {
            // Try each interface max IP(s)
            resetRetries();
            // resetRetries sets 1, so each interface gets at most five attempts, numbered 1 to 5.
            while ((status == false) && (retryCount <= 5))
                {
                if (Config.hasFlag(64))
                    LogWriter.addEntry(30403, "Testing Local Interface: "
                            + localIfs[idx].getHostAddress() + ",  Iteration " + retryCount);
                // A configuration failure ends the whole search at once.
                if (!configureSnmp(localIfs[idx]))
                    {
                    return status;
                    }
                try
                    {
                    switch (securityConfig.getFieldType())
                        {
                    case 1:
                        snmpManager.setObjCount(1);
                        // A get-next from 1.3.6 returns the first object the agent has after that
                        // prefix, proving it answers with this community.
                        snmpManager.setObjId(1, "1.3.6");
                        snmpManager.sendGetNextRequest();
                        if (snmpManager.getObjCount() > 0)
                            {
                            status = true;
                            hostPort.setResolved(localIfs[idx]);
                            }
                        break;
                    case 4:
                        // For v3, completing discovery is taken as proof of a path.
                        snmpManager.discover();
                        LogWriter.addEntry(30104, "Discovery Complete");
                        status = true;
                        hostPort.setResolved(localIfs[idx]);
                        break;
                    default:
                        break;
                        }
                    }
                catch (PelmeLorException ex)
                    {
                    if (!handleTimeout(
                            ex.getMessage(), retryCount))
                        {
                        if (Config.hasFlag(64))
                            LogWriter.addEntry(30405, "IP Works Exception: " + ex);
                        // A failure other than a timeout or bad packet jumps the count past 5, so
                        // this interface gets no more attempts.
                        retryCount = 10;
                        }
                    }
                retryCount++;
                }
            // Restores the device status text before moving to the next interface.
            flushErrorState();        // clear errors for each interface
            }

        if ((device.getStatusBits() & 0xf) == 0
                || (device.getStatusBits() & 0xf) == 3)
            {
            LogWriter.addEntry(30146, "Device No Longer Active");
            return false;
            }
        if (!status)
            {
            LogWriter.addEntry(30106, "Could not identify path to device: " + device.toString()
                    + " via: " + hostPort.getInterfaceName() + " to: " + hostPort.getIpName()
                    + " security: " + securityName);
            reportFailure(2, "No Path", "No Path to Device");

            // For four particular status patterns, with a second address present, the IP names of
            // addresses 1 and 2 are swapped so a later poll tries the other one.
            if ((((device.getStatusBits() & 0xff0) == 48)
                    || ((device.getStatusBits() & 0xff0) == 112)
                    || ((device.getStatusBits() & 0xff0) == 128) || ((device
                    .getStatusBits() & 0xff0) == 16))
                    && (device.getAddress(2) != null))
                {
                // check if swapping I/fs works
                LocalAddressEntry e1 = device.getAddress(1);
                LocalAddressEntry e2 = device.getAddress(2);
                String mosh = e2.getIpName();
                e2.setIpName(e1.getIpName());
                e1.setIpName(mosh);
                LogWriter.addEntry(30100, "Swapped Port Addresses");
                }
            }
        return status;
        }

    //	= = = =     Local Methods     = = = =

    private void abortWithMessage(String description, String htmlMessage)
        {
        // Stops the poll without an update and passes the description and HTML text to the
        // device's not-monitored notice.
        LogWriter.addEntry(30528, description);
        pollRunning = false;
        needsUpdate = false;
        device.notifyNotMonitored(description, htmlMessage);
        }

    //	= = = =     Local Static Methods     = = = =

    static void setPollSeq(int poll_Seq)
        {
        pollSeq = poll_Seq;
        }

    //	= = = =     Local Methods     = = = =

    private boolean validateDevice()
        {
        // Checks in order the site id, the first address and the security entry; each failure
        // aborts with an HTML explanation.
        if (device == null)
            return false;

        String siteId = device.getField(3);
        // An empty site id or the value NOT_SET counts as missing.
        if (siteId.length() < 1 || siteId.equals("NOT_SET"))
            {
            StringBuilder detail = new StringBuilder();
            detail.append("<p>Each device must have a valid Site-ID defined.");
            detail.append("<br>Modify the device entry to include a Site-ID and");
            detail.append(" re-enable the device.</p>");
            abortWithMessage("Invalid Site-ID", detail.toString());
            return false;
            }

        hostPort = device.getAddress(1);
        if (hostPort == null)
            {
            StringBuilder detail = new StringBuilder();
            detail.append("<p>Each device must have at least one IP address defined.");
            detail.append("<br>Modify the device entry to include an IP address and");
            detail.append(" re-enable the device.</p>");
            abortWithMessage("No Port Defined", detail.toString());
            return false;
            }

        String securityId = device.getField(15);
        securityConfig = SecurityStore.getItem(securityId);
        if (securityConfig == null)
            {
            StringBuilder detail = new StringBuilder();
            detail.append("<p>Each SNMP (Fibre-Channel) device must have a");
            detail.append(" Security ID (or SNMP Access ID) defined.");
            // The unknown name is shown only when one was given.
            if (securityId != null && securityId.length() > 0)
                {
                detail.append("<br>The name " + securityId
                        + " does not match any Security IDs.");
                }
            detail.append("</p>");
            abortWithMessage("No Security Id", detail.toString());
            return false;
            }

        return true;
        }

    //	= = = =     Implementation of Interface SnmpmgrEventListener     = = = =

    public void badPacket(SnmpmgrBadPacketEvent event)
        {
        LogWriter.addEntry(30631, "BAD PACKET ! " + event.errorCode + " - "
                + event.errorDescription);
        // Error codes 317 and 320 make the handler reduce its fetch count; other bad packets are
        // only logged.
        switch (event.errorCode)
            {
        case 317:
        case 320:
            deviceType.reduceFetchCount(event.errorCode);
            break;
        default:
            // no action
            }
        }

    public void discoveryRequest(SnmpmgrDiscoveryRequestEvent e)
        {
        if (Config.hasFlag(64))
            LogWriter.addEntry(30432, "SNMPv3 Discovery Request");
        }

    public void discoveryResponse(SnmpmgrDiscoveryResponseEvent event)
        {
        // A security level below 1 is logged as an unauthenticated discovery.
        if (event.securityLevel < 1)
            {
            LogWriter.addEntry(30133, "Discovery Request NOT authenticated");
            }

        // Only the engine id length is logged, not its bytes.
        if (Config.hasFlag(64))
            LogWriter
                    .addEntry(
                            434,
                            "Boots: " + event.engineBoots + ", engineId: " + event.engineId.length
                                    + ", engineTime: " + event.engineTime + ", security: "
                                    + event.securityLevel + ", source: " + event.sourceAddress
                                    + ", port: " + event.sourcePort + ", user: " + event.user);
        }

    public void error(SnmpmgrErrorEvent event)
        {
        String description = "(" + event.errorCode + ") " + event.description;
        LogWriter.addEntry(30735, "SNMP ERROR: " + description);
        }

    public void hashPassword(SnmpmgrHashPasswordEvent e)
        {
        // empty
        }

    public void informRequest(SnmpmgrInformRequestEvent e)
        {
        LogWriter.addEntry(30436, "*** Inform Request");
        }

    public void packetTrace(SnmpmgrPacketTraceEvent e)
        {
        // Each packet byte is written as two hex digits after a space; the buffer holds 3
        // characters per byte plus 30 for the prefix.
        if (!Config.hasFlag(1088))
            return;
        StringBuffer buff = new StringBuffer(e.packet.length * 3 + 30);
        buff.append(e.direction == 1 ? "incoming " : "outgoing ");
        for (int idx = 0; idx < e.packet.length; idx++)
            {
            buff.append(' ');
            buff.append(NetUtil.toHex(e.packet[idx], 2));
            }
        LogWriter.addEntry(30437, "Packet Trace " + buff.toString());
        }

    public void report(SnmpmgrReportEvent e)
        {
        LogWriter.addEntry(30438, "*** Report");
        }

    /**
     * Replies are read from the manager after each send call, so this event needs no handling.
     */
    public void response(SnmpmgrResponseEvent e)
        {
        // ignore
        }

    public void trap(SnmpmgrTrapEvent e)
        {
        LogWriter.addEntry(30439, "*** Trap");
        }

    }
