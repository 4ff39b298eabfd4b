/*
 * Polls a DF disk array over a TCP socket by exchanging short typed messages: each poll first
 * settles the device type, then sends a batch of command objects, hands each reply back to the
 * command that asked for it, and folds the outcome into the device record and a local report.
 * pollOverview is the entry point; when the type is not known it calls detectPort and
 * identifyPortType, then pollPort builds the command batch and passes it to executeWithRetry.
 * executeWithRetry repeats runProtocol, which opens a fresh connection through connectToDevice,
 * drives the request/response state machine with send and read, and closes the socket. The
 * instance fields (port, socket, streams, readBuffer, responseBuffer, responseFlags, resultCode,
 * errorTitle and errorDetail) carry state from one step to the next. For that reason
 * connectToDevice must run before send and read, and the error text read later holds whatever the
 * last failing step set.
 */
package hds.hitrack.dfmon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Polls a DF disk array for its type and status and reports the result.
 */
final class DFpoll extends DevicePoll {
    private static final int MAX_WAIT_MS = 6000;
    /**
     * Receives one socket read at a time; connectToDevice reallocates it at 2048 bytes, so a
     * single read returns at most that many bytes, and runProtocol copies from it into
     * responseBuffer.
     */
    private byte[] readBuffer;
    private Socket socket;
    /**
     * Log prefix made of device fields 0 and 1, the port's IP name, the port letter and the device
     * status bits as 8 hex digits; identifyPortType and pollPort rebuild it.
     */
    private String statusText;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    /**
     * Set at the start of pollOverview; every other method dereferences it without a null check.
     */
    private DfDevice device;
    /**
     * Port entry the current exchange uses: identifyPortType and pollPort set it, runProtocol
     * connects through it, and reportLocal picks a fallback entry when it is null.
     */
    private LocalAddressEntry port;
    private String portAddress;
    /**
     * First byte of the last buffer written successfully, shown in the log when the device closes
     * the connection.
     */
    private byte lastSentCommand;
    /**
     * Page taken from the pc33 typecheck after a successful pollPort; processResponse consumes it,
     * and null means there is nothing to apply.
     */
    private DiskArrayStatusPage response;
    /**
     * lastInquiryData is a snapshot of page 0x30 taken in pollOverview before polling, and
     * processResponse re-reads inquiryData afterwards, so updateFrom receives both the before and
     * after versions.
     */
    private byte[] inquiryData;
    private byte[] lastInquiryData;
    /**
     * Collects a parameter reply that may arrive over several reads; it starts at 24000 bytes and
     * only ever grows, through ensureResponseCapacity.
     */
    private byte[] responseBuffer;
    private boolean polling;
    /**
     * read accepts a first byte equal to either expectedResponse or this code, so a status receive
     * request is accepted at any point of the exchange.
     */
    private byte statusRequestCode;
    /**
     * Set by every send to the message code the next checked read must begin with.
     */
    private byte expectedResponse;
    /**
     * Text of the most recent failure, set by read, runProtocol and executeWithRetry and passed to
     * reportLocal; detectPort compares the title with Illegal Request.
     */
    private String errorTitle;
    private String errorDetail;
    /**
     * Current command batch, kept as a field so callers can cast element 0 after executeWithRetry
     * and read its result.
     */
    private ByteCodec[] commands2;
    /**
     * Message type codes carried in the first byte of each message; runProtocol switches on the
     * first received byte against these, and traceBytes names outgoing messages by them.
     */
    static final byte utilityStartRequest = -111;
    static final byte CDBsendRequest = 19;
    static final byte sendCDB = 20;
    static final byte paramRcvRequest = 37;
    static final byte paramRcvPrepare = 38;
    static final byte paramReceive = 40;
    static final byte paramSend = 41;
    static final byte statusRcvRequest = 53;
    static final byte statusRcvPrepare = 54;
    static final byte statusSend = 55;
    static final byte statusResponse = 56;
    static final byte svpQuit = -103;
    /**
     * Opening messages of a session: runProtocol sends the long form when the session sense flag
     * is on and either the masked device status is 0xB0 or 0xC0 or the PAD session flag is set;
     * otherwise it sends the short form.
     */
    private static final byte[] START_REQUEST_SHORT = {
        -111, 0, 0, 4, 17, 0, 0, 3,
    };
    private static final byte[] START_REQUEST_LONG = {
        -111, 0, 0, 4, 17, 0, 0, 31,
    };
    private static final byte[] CDB_SEND_LONG = {
        20, 0, 0,10, 90, 0, 51, 0, 0, 0, 0,-50, 16, 0,
    };
    private static final byte[] CDB_SEND_INQUIRY = {
        20, 0, 0, 10, 18, 0, 0, 0, 124, 0, 0, 0, 0, 0,
    };
    private static final byte[] CDB_SEND_MODE = {
        20, 0, 0, 10, 3, 0, 0, 0, 64, 0, 0, 0, 0, 0,
    };
    /**
     * Four-byte replies whose first byte is the matching code above; when padding is on,
     * padCommand inserts two zero bytes after index 1, making them six bytes long.
     */
    private static final byte[] PARAM_RCV_PREPARE_MSG = {
        38,0,0,0,
    };
    private static final byte[] PARAM_RCV_MSG = {
        40,0,0,0,
    };
    private static final byte[] STATUS_RCV_PREPARE_MSG = {
        54,0,0,0,
    };
    private static final byte[] STATUS_RESPONSE_MSG = {
        56,0,0,0,
    };
    /**
     * A status word combines a result in the low three bits with one error flag in bits 4 to 11.
     * For example, RESULT_FAILED|ERROR_CODE_40 is 0x42, which masks to result 2 and error 0x40.
     * executeWithRetry retries on MULTI and returns at once on any other result.
     */
    private static final int RESULT_MASK = 0x07;
    private static final int RESULT_OK = 1;
    private static final int RESULT_FAILED = 2;
    private static final int RESULT_MULTI = 4;
    private static final int ERROR_MASK = 0x0FF0;
    private static final int ERROR_CODE_10 = 0x0010;
    private static final int ERROR_CODE_20 = 0x0020;
    private static final int ERROR_CODE_40 = 0x0040;
    private static final int ERROR_CODE_80 = 0x0080;
    private static final int ERROR_CODE_100 = 0x0100;
    private static final int ERROR_CODE_200 = 0x0200;
    /**
     * Bit set for the session: SENSE is on by default and allows the long start request; PAD is
     * set by detectPort after an Illegal Request and cleared at the start of each pollOverview.
     * Padding of replies depends on responseFlags, not on this field.
     */
    private int sessionState;
    private static final int SESSION_FLAG_SENSE = 1;
    private static final int SESSION_FLAG_PAD = 2;

    /**
     * Tested against responseFlags in buildCommand: ACCESS_READ adds 16 bytes to a command, and
     * bit 8 adds 32.
     */
    private static final int ACCESS_READ = 1;
    private static final int ACCESS_WRITE = 2;
    private static final int ACCESS_EXTRA = 4;
    private static final int ACCESS_MASK_8 = 8;
    /**
     * Byte count of the last read, or -1 after an IOException, so that case takes the
     * end-of-stream path.
     */
    private int bytesRead;
    /**
     * Number of bytes collected in responseBuffer for the current parameter reply; it can exceed
     * the announced size when the last read overshoots.
     */
    private int responseLength;
    /**
     * Status word of the current exchange; 0 means no outcome yet, so the later steps set OK only
     * while it is still 0.
     */
    private int resultCode;
    /**
     * Thread name is DP followed by the poll index with at least two digits, so index 7 gives
     * DP07.
     */
    private static final DecimalFormat THREAD_NAME_FORMAT = new DecimalFormat("DP00");
    private static final String ILLEGAL_REQUEST_TEXT = "Illegal Request";
    /**
     * When true, identifyPortType runs the pc33 type check even when error-mask status bits are
     * already set.
     */
    private static boolean forceTypeCheck = true;
    /**
     * Attempts per batch in executeWithRetry, with retryDelayMs of sleep before each attempt after
     * the first.
     */
    private static int maxRetries = 5;
    private static int retryDelayMs = 1000;
    /**
     * Replaced by the DFpoll configuration value DFport in refreshConfig and passed to
     * IpAddressPort in connectToDevice; as a static field it is shared by every poller instance.
     */
    private static int portTimeoutMs = 2000;
    /**
     * Starts at the epoch, so the first refreshConfig compares against the earliest possible date.
     */
    private static Date lastConfigCheck = new Date(0);
    /**
     * Flags byte taken from index 5 of a CDB send request and reset to 0 at the start of each
     * exchange. It controls padding of the parameter replies, the size of built commands and the
     * width of the reply size field, and bit value 4 ends the exchange after a status.
     */
    private byte responseFlags;

    /**
     * Create new DFpoll object
     */
    DFpoll (int pollIndex) {
        super (pollIndex);
        this.threadName = THREAD_NAME_FORMAT.format (this.index);
        this.controller = PollControl.dataControl;
        this.responseBuffer = new byte[24*1000];
        this.sessionState = SESSION_FLAG_SENSE;
        // A tune string containing nosessionid, in any letter case, clears the sense flag, so
        // runProtocol then always sends the short start request.
        if (this.controller.tuneString.toLowerCase().indexOf ("nosessionid")>=0)
            this.sessionState = 0;
        this.start();
    }
    /**
     * Process a completed DIsk Array Status Response. Using previous status if necessary, update the
     * appropriate fields of the device record.
     *
     * Call updateStatus to set and reset device status bits (indicating error conditions, etc)
     * Call setField to update the actual field in the device object that the field number refers
     * to.
     */
    private void processResponse () {
        // A response that fails isValid is dropped and the device is reset: field 15 goes back to
        // *unknown, the error-mask bits are cleared and the stored page code is removed. As a
        // result isTypeKnown is false on the next poll and detection runs again.
        if (this.response != null && !this.response.isValid ()) {
            reportLocal (RESULT_FAILED, "Short Response", "Response did not "
            +"contain all requested data");
            this.response = null;
            this.device.setField (15, "*unknown");
            this.device.updateStatus (ERROR_MASK, 0);
            this.device.clearPageCode ();
            return;
        }
        if (this.response != null) {
            // deviceCode is 'A' for a single-port device and 'B' otherwise, the same choice
            // pollPort makes for its log text.
            this.response.deviceCode = (this.device.getPortCount () == 1 ? 'A' : 'B');
            this.response.setPageCode (this.device.getDeviceType ());
            byte[] pageBody = this.response.getPageBody ();

            // device type specific parsing of serial number
            switch (this.device.getDeviceType ()) {
                case 64 :
                    this.device.setField (2,  new String (pageBody, 456, 4)
                    .trim ());
                    break;

                case 144 :
                case 160 :
                    this.device.setField (2,  new String (pageBody, 96, 8)
                    .trim ());
                    break;

                case 176 :
                    this.device.setField (2,  new String (pageBody, 32, 8)
                    .trim ());
                    // Byte 3 of the page decides status bit 0x100000 (the first argument of
                    // updateStatus is cleared, the second is set); the bit is changed and logged
                    // only when it flips, so repeated polls add no log entries.
                    if (pageBody[0x03] == 1) {
                        if ( (this.device.getStatusBits () & 0x100000) == 0) {
                            this.device.updateStatus (0, 0x100000);
                            LogWriter.addEntry (6131,
                            "DF700 Changed to type H");
                        }
                    }
                    else {
                        if ( (this.device.getStatusBits () & 0x100000) != 0) {
                            this.device.updateStatus (0x100000, 0);
                            LogWriter.addEntry (6131,
                            "DF700 Changed From Type H");
                        }
                    }
                    break;

                case 192 :
                    this.device.setField (2,  new String (pageBody, 32, 8)
                    .trim ());
                    break;

                default:
                    LogWriter.addEntry (6605,
                    "UNKNOWN TYPE !! "+this.device.getDeviceType ());
                    break;

            }
            int updatedStatus = 0;
            // updateFrom compares the new page with the stored previous page and with page 0x30
            // before and after polling, and returns true when it finds errors.
            DiskArrayStatusPage previous = this.device.getPageCode ();
            this.inquiryData = this.device.getPageData (0x30);
            final boolean errorsFound = 
            this.response.updateFrom (previous, this.port, this.lastInquiryData, 
            this.inquiryData);
            final String probdet = this.response.getProblemDetails ();
            if (probdet != null && probdet.length ()>0)
                this.device.setField (5, probdet);
            if (errorsFound) {
                // Code 6 is one of the two codes for which reportLocal may start a trace
                // collection after reporting.
                reportLocal (6, this.response.getErrorMessage (),
                this.response.getProblemDetails ());
            }
            else {
                reportLocal (RESULT_OK, "Okay", null);
            }
            // Any message other than No Error also calls updateStatus(15, 4) and stores the
            // message in field 4, whether or not errorsFound was set.
            if (!"No Error".equals (this.response.getErrorMessage ())) {
                this.device.updateStatus (15, 4);
                this.device.setField (4, this.response.getErrorMessage ());
            }
        }
    }
    /**
     * Close the socket.
     */
    void close () {
            // The reference is set to null only when close succeeds; on failure the error is
            // logged and the socket field is kept.
            try {
            this.socket.close ();
                this.socket = null;
            } catch (IOException e) {
                LogWriter.addEntry (6601,
                "FAILED TO CLOSE SOCKET !");
            }
    }
    /**
     * Tries each local address the port resolves to as the bind address, in order, until one
     * connects within 3 seconds, and records the working address with setResolved. Reads on the
     * socket time out after 5 seconds. Returns false, with socket null, when every address fails
     * or the streams cannot be opened.
     */
    boolean connectToDevice (LocalAddressEntry port) {
        this.socket = null;
        this.readBuffer = new byte[2048];
        IpAddressPort destination = new IpAddressPort (port.getIpName (),
        DFpoll.portTimeoutMs);
        InetAddress[] localAddresses = port.resolveAddresses ();
        int index = 0;
        while (this.socket == null && index < localAddresses.length) {
            try {
                // A fresh unbound socket for each attempt, so a failed bind or connect on one
                // local address does not carry over to the next.
                this.socket = new Socket ();
                this.socket.setSoTimeout (5000);
                this.socket.bind (new InetSocketAddress (localAddresses[index], 0));
                this.socket.connect (
                new InetSocketAddress (destination.host,destination.port),3000);
                port.setResolved (localAddresses[index]);
            }
            catch (UnknownHostException e) {
                this.socket = null;
            }
            catch (IOException e) {
                this.socket = null;
            }
            index++;
        }
        if (this.socket != null) {
            try {
                this.inputStream = new DataInputStream (this.socket.getInputStream ());
                this.outputStream = new DataOutputStream (this.socket.getOutputStream ());
            }
            catch (IOException e) {
                LogWriter.addEntry (6602,
                "UNABLE TO CREATE SOCKET DATASTREAMS");
                this.socket = null;
            }
        }
        return this.socket != null;
    }
    /**
     * Tries type detection on one port. If that fails with Illegal Request, it sets the PAD
     * session flag, which selects the long start request, and tries once more. The flag stays set
     * until the next pollOverview clears it.
     */
    private boolean detectPort (char port) {
        if (identifyPortType (port))
            return true;
        if (ILLEGAL_REQUEST_TEXT.equals (this.errorTitle)) {
            sessionState |= SESSION_FLAG_PAD;
            return identifyPortType (port);
        }
        return false;
    }
    private boolean identifyPortType (char port) {
        boolean forceTypeUpdate = DFpoll.forceTypeCheck;
        boolean valid = false;
        // Maps the port letter to an address index: 'A' gives 1 and 'B' gives 2.
        final int portIndex = (int)(port-'A')+1;
        this.port = this.device.getAddress (portIndex);
        if (this.port==null) {
            LogWriter.addEntry (6203,
            "Port "+port+" null");
            return false;
        }
        this.portAddress = this.port.getIpName ();
        this.statusText = this.device.getField (0)+'/'+this.device.getField (1) +'/'+
        this.portAddress +" Port "+port+" Status "+
        "0x"+ NetUtil.toHex (this.device.getStatusBits (), 8);
        // A product name of *unknown triggers a single-command product probe. On success the name
        // becomes field 15 and the device type, and a DF400 or DF600 name forces the pc33 check
        // below.
        if (this.device.getField (15).equals ("*unknown")) {
            this.commands2 = new ByteCodec[1];
            this.commands2[0] = new ProductProbe (this.device);
            final int status = executeWithRetry (this.commands2);
            if ( (status&RESULT_MASK)==RESULT_OK) {
                final String productName =
                ((ProductProbe)this.commands2[0]).getProductName ();
                this.device.setField (15, productName);
                this.device.setDeviceType (productName);
                if (productName.startsWith ("DF400")||productName.startsWith ("DF600"))
                    forceTypeUpdate= true;
                LogWriter.addEntry (6107,
                "Determine Type by SCSI Inquiry: ["+productName+"]  "+this.statusText);
            }
            else {
                LogWriter.addEntry (6211,
                "DF Device Inquiry Failed: 0x"+NetUtil.toHex (status, 4));
            }
        }
        // The pc33 check runs when no error-mask bits are set or when it is forced, and the
        // payload length picks the type. For example, 1500 bytes fails the >4000 and >1700 tests,
        // passes >1300 and gives DF600H; 400 bytes or fewer leaves the type undetermined.
        if ( (this.device.getStatusBits ()&ERROR_MASK)==0 ||
        forceTypeUpdate) {
            this.commands2 = new ByteCodec[] { new DfscPageCode33 (this.device, false) };
            final int status = executeWithRetry (this.commands2);
            if ( (status&RESULT_MASK)==RESULT_OK) {
                valid = true;
                byte[] payload = ((DfscPageCode33)this.commands2[0]).getPayload ();
                LogWriter.addEntry (6106,
                "Determine Type by pc33 value: ["+this.responseBuffer.length+"]  "+
                this.statusText);
                if (payload.length>4000) {
                    this.device.setDeviceType ("DF800");
                    // For the longest payloads, byte 3 of the payload is copied into byte 3 of the
                    // stored page, the same offset that processResponse checks for type 176.
                    DiskArrayStatusPage lastResponse = this.device.getPageCode ();
                    if (lastResponse != null && this.responseBuffer.length>25) {
                        lastResponse.getPageBody ()[0x03] = payload[0x03];
                        LogWriter.addEntry (6400,
                        "DF800 Type: "+payload[0x03]);
                    }
                    else {
                        LogWriter.addEntry (6600,
                        "No PageCode33 !");
                    }
                }
                else if (payload.length>1700) {
                    this.device.setDeviceType ("DF700");
                    if (payload[0x03] == 1) {
                        this.device.updateStatus (0, 0x100000);
                    }
                }
                else if (payload.length>1300) {
                    this.device.setDeviceType ("DF600H");
                }
                else if (payload.length>900) {
                    this.device.setDeviceType ("DF600");
                }
                else if (payload.length>400) {
                    this.device.setDeviceType ("DF500");
                }
                else {
                    LogWriter.addEntry (612,
                    "FAILED TO DETERMINE TYPE BY PAGECODE33: "+payload.length+
                    "[ 0x"+NetUtil.toHex (payload[21], 2)+", 0x"+NetUtil.toHex (payload[22], 2)+"] ");
                    valid = false;
                }
            }
            else {
                LogWriter.addEntry (6214,
                "DF Device pc33 typeCheck Failed: 0x"+NetUtil.toHex (status, 4));
            }
        }
        // The port timestamp is refreshed whether or not the type was determined.
        this.port.refreshTimestamp ();
        if (!valid)
            LogWriter.addEntry (6526,
            "Type Not Determined");
        return valid;
    }
    /**
     * Inserts two zero bytes after the second byte when the PAD bit is set in flags and the buffer
     * is at most 10 bytes long; longer buffers and unflagged calls are returned unchanged. For
     * example, {54,0,0,0} becomes {54,0,0,0,0,0}, which matches the 6-byte header runProtocol
     * assumes when padding is on.
     */
    private byte[] padCommand (final byte[] buffer, final byte sessionFlags) {
        if ( (sessionFlags & SESSION_FLAG_PAD) == 0)
            return buffer;
        if (buffer.length >10)
            return buffer;
        byte[] padded = new byte[buffer.length + 2];
        int index = 0;
        for (int i = 0; i < buffer.length; i++) {
            padded[index++]=buffer[i];
            if (i == 1) {
                padded[index++] = 0x00;
                padded[index++] = 0x00;
            }
        }
        return padded;
    }
    /**
     * Runs the batch through runProtocol up to maxRetries times. OK and FAILED outcomes return at
     * once; a FAILED with ERROR_CODE_80 first runs a SenseData command, with its own retries, and
     * then restores the original code. MULTI outcomes are retried after retryDelayMs, and their
     * error flags are collected in lastStatus.
     */
    private int executeWithRetry (ByteCodec commands[]) {
        int retries = 0;
        int lastStatus = 0;
        while (retries<DFpoll.maxRetries) {
            if (this.threadId.isInterrupted ())
                throw new MonitorThreadTerminateException (false);
            if (retries !=0) {
                LogWriter.addEntry (6525,
                "Retry nr "+retries+" for command "+
                "0x"+NetUtil.toHex (commands[0].getData ()[0], 2));
                NetUtil.sleepMillis (DFpoll.retryDelayMs);
            }
            // the outcome is kept in resultCode, taken from the return value
            this.resultCode = runProtocol (commands);
            switch (this.resultCode & RESULT_MASK) {
                case RESULT_FAILED :
                    if ( (this.resultCode & ERROR_MASK) == ERROR_CODE_80) {
                        ByteCodec[] command2 = new ByteCodec[1];
                        command2[0]=new SenseData (this.device);
                        final int failedCode = this.resultCode;
                        executeWithRetry (command2);
                        this.resultCode = failedCode;
                    }
                    break;
                case RESULT_MULTI :
                    // ERROR_CODE_200 removes the first command from the batch, and the decrement
                    // cancels the increment below, so this retry does not use up the budget. For
                    // example, a 4-command batch is retried with commands 2 to 4 and the same
                    // retry count.
                    if ( (this.resultCode & ERROR_MASK) == ERROR_CODE_200) {
                        retries--;
                        ByteCodec[] ncs = new ByteCodec[commands.length-1];
                        for (int i = 0; i < ncs.length; i++)
                            ncs[i]=commands[i+1];
                        commands=ncs;
                    }
                    lastStatus |= (this.resultCode&ERROR_MASK);
                    retries++;
                    continue;
                default:
                    break;
            }
            return this.resultCode;
        }
        // After all retries, a lastStatus of exactly one of flags 10, 20 or 40 keeps the last
        // error text; any other value, such as the mix 0x30, is reported as Multiple Errors. The
        // return value is the collected flags combined with FAILED.
        switch (lastStatus) {
            case ERROR_CODE_10:
            case ERROR_CODE_20:
            case ERROR_CODE_40:
            break;
            default :
                this.errorTitle = "Multiple Errors";
                this.errorDetail = "Multiple Errors";
        }
        reportLocal (RESULT_FAILED, this.errorTitle, this.errorDetail);
        return lastStatus | RESULT_FAILED;
    }
    /**
     * One complete exchange on a fresh connection. It sends a start request, then handles each
     * received message by its first byte until the device quits, a status ends the exchange, or a
     * read or send fails. Each CDB send request gets the next command; parameter data is gathered
     * into responseBuffer and handed to the current command when its status arrives.
     */
    private int runProtocol (final ByteCodec commands[]) {
        int commandIndex = 0;
        boolean paramsExpected = false;
        this.port.refreshTimestamp ();
        this.responseFlags = 0;
        this.resultCode = 0;
        boolean ok = false;
        if (!connectToDevice (this.port)) {
            LogWriter.addEntry (6530,
            "No Route to device at IP "+this.portAddress);
            // setStatusBits(240, 16) marks the port after a failed connect; the same call follows
            // a failed send and a failed pollPort, while success uses 32.
            this.port.setStatusBits (240, 16);
            this.errorTitle = "No Route";
            this.errorDetail = "Did Not Connect";
            return RESULT_FAILED|ERROR_CODE_40;
        }
        this.polling = true;
        this.statusRequestCode = statusRcvRequest;
        if ( (sessionState & SESSION_FLAG_SENSE) != 0 &&
        ((this.device.getStatusBits ()&ERROR_MASK) == 0xB0 ||
        (this.device.getStatusBits ()&ERROR_MASK) == 0xC0 ||
        (sessionState&SESSION_FLAG_PAD) != 0))
            ok = send (START_REQUEST_LONG, CDBsendRequest);
        else
            ok = send (START_REQUEST_SHORT, CDBsendRequest);
        // The loop runs only while polling is set and the last send succeeded; watchDog is
        // refreshed before each read.
        while (this.polling & ok) {
            if (this.threadId.isInterrupted ())
                throw new MonitorThreadTerminateException (false);
            this.watchDog = new java.util.Date ().getTime ();
            if (!read (true)) {
                this.polling = false;
                continue;
            }
            switch (this.readBuffer[0]) {
                case CDBsendRequest:
                    paramsExpected = false;
                    // Byte 5 is taken as responseFlags only when byte 3 exceeds 1; otherwise the
                    // flags keep their earlier value in this exchange, starting from 0.
                    if (this.readBuffer[3] > 1) {
                        this.responseFlags = this.readBuffer[5];
                    }
                    // The second argument is true while more commands follow; it makes
                    // buildCommand set bit 0 in byte 13 of the command, or byte 19 with
                    // ACCESS_READ.
                    ok = send (buildCommand (commands[commandIndex],
                    (commandIndex+1)<commands.length),
                    paramRcvRequest);
                    break;
                case paramRcvRequest:
                    ok = send (PARAM_RCV_PREPARE_MSG, paramSend, this.responseFlags);
                    break;
                case paramSend:
                    paramsExpected = true;
                    int offset = 0;
                    int responseSize;
                    // The reply size is a 2-byte field at index 2 plus a 4-byte header, or with
                    // padding a 4-byte field plus 6 bytes. For example, a field value of 256
                    // without padding means 260 bytes to collect.
                    if ( (this.responseFlags&SESSION_FLAG_PAD) == 0) {
                        offset = (int)NetUtil.bytesToLongRange (this.readBuffer, 2, 2);
                        responseSize = offset + 4;
                    }
                    else {
                        offset = (int)NetUtil.bytesToLongRange (this.readBuffer, 2, 4);
                        responseSize = offset + 6;
                    }
                    // A size that comes out negative after the int cast and header addition ends
                    // the exchange with MULTI|100, so executeWithRetry retries it.
                    if (responseSize < 0) {
                        LogWriter.addEntry (6509,
                        "BAD RESPONSE SIZE FROM DF - "+offset);
                        this.errorTitle = "Protocol Error";
                        this.errorDetail = "Invalid Response Size from DF - "+offset;
                        this.resultCode = RESULT_MULTI |ERROR_CODE_100;
                        this.polling = false;
                        break;
                    }
                    // The first read is copied, then further reads are appended until responseSize
                    // bytes are in hand. The buffer is grown before each copy so the copy cannot
                    // overrun, and position counts every byte received, even past responseSize.
                    ensureResponseCapacity (this.bytesRead, responseSize);
                    int position = 0;
                    while (position<this.bytesRead) {
                        this.responseBuffer[position]=this.readBuffer[position];
                        position++;
                    }
                    while (position < responseSize) {
                        // read(false) skips the first-byte check, because continuation bytes do
                        // not start with a message code.
                        if (!read (false)) {
                            LogWriter.addEntry (6627,
                            "FAILED TO READ ADDITIONAL BYTES");
                            this.polling = false;
                            break;
                        }
                        ensureResponseCapacity (position + this.bytesRead, responseSize);
                        for (int i = 0; i < this.bytesRead; i++)
                            this.responseBuffer[position++]=this.readBuffer[i];
                    }
                    this.responseLength = position;
                    ok = send (PARAM_RCV_MSG, statusRcvRequest, this.responseFlags);
                    this.device.setDate2 (7);
                    break;

                case statusRcvRequest:
                    ok = send (STATUS_RCV_PREPARE_MSG, statusSend);
                    break;

                case statusSend:
                    // A value of 0x40 in byte 1 is described by byte 4 and ends the exchange with
                    // MULTI|100, so it is retried.
                    if (this.readBuffer[1] == 0x40) {
                        String codeDescription = "Unknown";
                        switch (this.readBuffer[4]) {
                            case 0x11:
                                codeDescription = "Initiator Illegal";
                                break;
                            case 0x12:
                                codeDescription = "Target Illegal";
                                break;
                            case 0x13:
                                codeDescription = "LUN illegal";
                                break;
                            case 0x21:
                                codeDescription = "Parameter Illegal";
                                break;
                            case 0x01 :
                                codeDescription = "Protocol Error";
                                break;
                        }
                        this.resultCode = RESULT_MULTI |ERROR_CODE_100;
                        this.errorTitle =  codeDescription;
                        this.errorDetail = "SCP Send Failure [Interface Error]: "+codeDescription;
                        this.polling = false;
                    }
                    else if (this.readBuffer[6] == 0x70) {
                        String codeDescription;
                        switch (this.readBuffer[8]) {
                            case 0x00:
                                codeDescription = "";
                                break;
                            case 0x01:
                                codeDescription = "Recovered Error";
                                break;
                            case 0x02:
                                codeDescription = "Not Ready";
                                break;
                            case 0x04:
                                codeDescription = "Hardware Error";
                                break;
                            case 0x05:
                                codeDescription = "Illegal Request";
                                break;
                            case 0x06:
                                codeDescription = "Unit Attention";
                                break;
                            default:
                                codeDescription = "Unknown Sense( 0x"+NetUtil.toHex (this.readBuffer[8], 2)+" )";
                                break;
                        }
                        this.resultCode = RESULT_FAILED |ERROR_CODE_10;
                        this.errorTitle =  codeDescription;
                        this.errorDetail = "SCP Send Failure: "+codeDescription;
                    }
                    else if (this.readBuffer[1] == 0 && this.readBuffer[3] ==2 &&
                    this.readBuffer[4]==2) {
                        this.resultCode = RESULT_FAILED |ERROR_CODE_80;
                        this.errorTitle =  "Sense Set";
                        this.errorDetail = "Sense Codes Required";
                    }

                    // Parameter data collected since the last CDB belongs to the current command,
                    // which receives a copy trimmed to responseLength together with the flags;
                    // commandIndex then advances. A status without parameters leaves the index
                    // unchanged.
                    if (paramsExpected) {
                        commands[commandIndex++].accept (java.util.Arrays.copyOf (this.responseBuffer,
                        this.responseLength), this.responseFlags);
                    }
                    // Flag value 4 ends the exchange without a quit message. With no earlier
                    // error, the result is OK only when every command received its data; otherwise
                    // it is MULTI|200, and executeWithRetry retries with the first command
                    // removed. Without that flag, the status reply expects another CDB send
                    // request while commands remain, and svpQuit after the last one.
                    if ( (this.responseFlags & 4) !=0) {
                        this.polling = false;
                        if (this.resultCode == 0)
                            this.resultCode = commandIndex >= commands.length ?
                            RESULT_OK : RESULT_MULTI |ERROR_CODE_200;
                    }
                    else {
                        ok = send (STATUS_RESPONSE_MSG,
                        commandIndex<commands.length ? CDBsendRequest : svpQuit);
                    }
                    break;
                case svpQuit:
                    this.polling = false;
                    if (this.resultCode == 0)
                        this.resultCode = RESULT_OK;
                    break;
                default:
                    this.polling = false;
                    LogWriter.addEntry (6509,
                    "BAD VALUE FROM DF - "+this.readBuffer[0]);
                    this.errorTitle = "Protocol Error";
                    this.errorDetail = "Unknown Response from DF - "+this.readBuffer[0];
                    this.resultCode = RESULT_MULTI |ERROR_CODE_100;
                    break;
            }
        }
        this.close ();
        // A failed send overrides any result: it is reported at once and returned as MULTI|20, so
        // executeWithRetry retries it.
        if (!ok) {
            LogWriter.addEntry (6533,
            "Reporting Send Failure");
            reportLocal (RESULT_FAILED, "Send Failure", "Transmit to Device failed");
            this.port.setStatusBits (240, 16);
            return RESULT_MULTI|ERROR_CODE_20;
        }
        return this.resultCode;
    }
    /**
     * Logs only when configuration flag 8 is on. Outgoing messages are shown by name, with byte 4
     * added for a CDB, unless flag 1024 is set; in that case, and for every incoming message, each
     * byte is written in hex. The check against buffer.length keeps an oversized length from
     * overrunning the buffer, and a length of -1 from end of stream logs only the direction.
     */
    private void traceBytes (byte[] buffer, int length, char direction) {
        if (!Config.hasFlag (8))
            return;
        final StringBuffer sb = new StringBuffer (length * 3 + 30);
        sb.append (direction);
        sb.append (' ');
        if (direction == '>' && !Config.hasFlag (1024))
            switch (buffer[0]) {
                case utilityStartRequest:
                    sb.append ("SVP Start Request");
                    break;
                case sendCDB:
                    sb.append ("CDB Send CDB ["+"0x"+NetUtil.toHex (buffer[4], 2)+']');
                    break;
                case paramRcvPrepare:
                    sb.append ("Param Rx Prepare Response");
                    break;
                case paramReceive:
                    sb.append ("Param Rx Response");
                    break;
                case statusRcvPrepare :
                    sb.append ("Status Rx Prepare Response");
                    break;
                case statusResponse :
                    sb.append ("Status Rx Response");
                    break;
                default:
                    sb.append (NetUtil.toHex (buffer[0], 2));
                    break;
            }
        else {
            for (int i = 0; i < length; i++) {
                if (i<buffer.length) {
                    sb.append (' ');
                    sb.append (NetUtil.toHex (buffer[i], 2));
                }
            }
        }
        LogWriter.addEntry (6420,
        sb.toString ());
    }
    /**
     * Uses address 0 as the port; A or B, chosen by port count, appears only in the log text. It
     * sends one batch: the pc33 typecheck, page requests 48 and 58, and a fourth command unless
     * the masked status is 64. On success the typecheck's page becomes response for
     * processResponse.
     */
    private boolean pollPort () {
        int command = 0;
        this.port = this.device.getAddress (0);
        final char portChar = this.device.getPortCount() == 1 ? 'A' : 'B';
        this.portAddress = this.port.getIpName ();
        this.statusText = this.device.getField (0)+'/'+this.device.getField (1) +'/'+
        this.portAddress +" Port "+portChar+" Status "+
        "0x"+ NetUtil.toHex (this.device.getStatusBits (), 8);
        if (this.threadId.isInterrupted ())
            throw new MonitorThreadTerminateException (false);
        int pageType = this.device.getStatusBits ()&ERROR_MASK;
        this.response = null;
        LogWriter.addEntry (6104,
        "Check "+this.device.getTypeName ()+": "+this.statusText);
        // A masked status of 64 gives a 3-command batch; 0xB0 or 0xC0 gives 4 commands ending with
        // a TemplateHolder, and any other value ends with page request 62.
        boolean pageCode62 = pageType !=64;
        int status = 0;
        this.commands2 = new ByteCodec[pageCode62 ?4 :3];
        DfscPageCode33 typecheck = new DfscPageCode33 (this.device, true);
        this.commands2[0] = typecheck;
        this.commands2[1] = new PageRequestCommand (48, this.device);
        this.commands2[2] = new PageRequestCommand (58, this.device);
        if (pageCode62) {
            if (pageType == 0xB0 || pageType == 0xC0)
                this.commands2[3]= new TemplateHolder (this.device);
            else
                this.commands2[3]= new PageRequestCommand (62, 8, this.device);
        }
        status = executeWithRetry (this.commands2);
        if ( (status&RESULT_MASK)==RESULT_OK) {
            this.device.setDate2 (8);
            this.port.setStatusBits (240, 32);
            this.response = typecheck.getPage ();
            return true;
        }
        this.port.setStatusBits (240, 16);
        return false;
    }
    /**
     * Re-reads DFport when isBeforeStartup reports lastConfigCheck as older than startup, then
     * stamps the check time; the static fields are shared by every poller instance.
     */
    private void refreshConfig () {
        if (Config.isBeforeStartup (lastConfigCheck)) {
            lastConfigCheck = new Date ();
            portTimeoutMs = Config.getIntValueOrDefault ("DFport", 2000);
        }
    }
    /**
     * Entry point for one device. It clears PAD and makes sure the type is known, trying port B
     * only if port A fails. It then snapshots page 0x30 and polls, polling a second time after
     * updateFlags when the first attempt fails with status bit 0x40000 set. The result is applied
     * under the instance lock.
     */
    public void pollOverview (Device device) {
        boolean ok = false;
        this.device = (DfDevice)device;
        refreshConfig ();
        this.sessionState &= ~SESSION_FLAG_PAD;
        if (isTypeKnown () || detectPort ('A') || detectPort ('B')) {
            this.inquiryData = this.device.getPageData (0x30);
            // An element-by-element copy, so the snapshot does not depend on the array getPageData
            // returned.
            this.lastInquiryData = new byte[this.inquiryData.length];
            for (int i = 0; i <this.lastInquiryData.length; i++)
                this.lastInquiryData[i] = this.inquiryData[i];
            ok = pollPort ();
            if (!ok && (this.device.getStatusBits ()&0x40000)!=0) {
                this.device.updateFlags ();
                ok = pollPort ();
            }
        }
        synchronized (this) {
            // Low status bits equal to 0 or 3 stop the poll without any report, and the early
            // return also skips the watchDog update at the end.
            if ( (this.device.getStatusBits ()&0xf)==0 ||
            (this.device.getStatusBits ()&0xf)==3) {
                LogWriter.addEntry (6146,
                "Device No Longer Active");
                return;
            }
            if (ok)
                processResponse ();
            else
                reportLocal (RESULT_FAILED, this.errorTitle, this.errorDetail);
            this.device.updateFlags ();
            this.device.refresh ();
        }
        this.watchDog = new java.util.Date ().getTime ();
    }
    /**
     * Reads what the socket delivers into readBuffer and records bytesRead. A timeout or end of
     * stream is logged, sets FAILED|10 and returns false. With checkResponse true, the first byte
     * must match the code given to the last send or the status receive request code; otherwise the
     * result is FAILED|100.
     */
    boolean read (boolean checkResponse) {
        try {
            this.bytesRead = this.inputStream.read (this.readBuffer);
            traceBytes (this.readBuffer, bytesRead, '<');
        }
        catch (java.net.SocketTimeoutException e) {
            LogWriter.addEntry (6516,
            "Read Timed Out (2)");
            this.errorTitle = "Read Failure";
            this.errorDetail = "Read Timed Out";
            this.resultCode = RESULT_FAILED | ERROR_CODE_10;
            return false;
        }
        catch (java.io.InterruptedIOException e) {
            // An InterruptedIOException whose message lacks both timed and out is treated as an
            // interrupt and ends the thread instead of failing the read.
            String message =e.getMessage ();
            if (message.indexOf ("timed") >= 0 && message.indexOf ("out") >= 0) {
                LogWriter.addEntry (6517,
                "Read Timed Out");
                this.errorTitle = "Read Failure";
                this.errorDetail = "Read Timed Out";
                this.resultCode = RESULT_FAILED | ERROR_CODE_10;
                return false;
            }
            else
                throw new MonitorThreadTerminateException (true);
        }
        catch (IOException e) {
            LogWriter.addEntry (6615,
            "FAILED TO READ SOCKET: "+e);
            this.bytesRead = -1;
        }
        if (bytesRead<1) {
            LogWriter.addEntry (6208,
            "No more Data "+NetUtil.toHex (this.lastSentCommand, 2));
            this.errorTitle = "Read Failure";
            this.errorDetail = "Device Terminated Connection";
            this.resultCode = RESULT_FAILED | ERROR_CODE_10;
            return false;
        }
        if (!checkResponse)
            return true;
        byte response = readBuffer[0];
        if (response == expectedResponse || response == statusRequestCode) {
            return true;
        }
        LogWriter.addEntry (6513,
        "Different response"+"("+"0x"+NetUtil.toHex (response, 2)+") to expected"+
        "("+"0x"+NetUtil.toHex (this.expectedResponse, 2)+")");
        this.errorTitle = "Protocol Error";
        this.errorDetail = "Unexpected Response";
        this.resultCode = RESULT_FAILED | ERROR_CODE_100;
        return false;
    }
    /**
     * Makes sure a port is set before reporting: if none is set it tries address -1, then 1, then
     * 2, and logs and returns when all are null. When reportFailure returns true for code 4 or 6
     * and AutoSimpleTrace is yes (the default), it collects a trace based on the masked status:
     * SimpleTraceCollector rendering for 144 and 160, a SIMPLETRACE log fetch for 176 and 192, and
     * nothing otherwise.
     */
    void reportLocal (int code, String shortDesc, String message) {
        LocalAddressEntry pc = this.device.getAddress (-1);
        if (this.port==null) {
            if (pc !=null) {
                this.port=pc;
                LogWriter.addEntry (6110,
                "Report: swap ports");
            }
            else {
                this.port = this.device.getAddress (1);
                if (this.port != null) {
                    LogWriter.addEntry (6110,
                    "Report: Use Port 'A'");
                }
                else {
                    this.port = this.device.getAddress (2);
                    if (this.port==null) {
                        LogWriter.addEntry (6110,
                        "Report: could not resolve port");
                        return;
                    }
                    else {
                        LogWriter.addEntry (6110,
                        "Report: Use Port 'B'");
                    }
                }
            }
        }
        final boolean reported = reportFailure (code, shortDesc, message);
        if (reported && (code == 4 || code == 6) && Config
        .getStringValueOrDefault ("AutoSimpleTrace", "yes")
        .equalsIgnoreCase ("yes")) {
            switch (this.device.getStatusBits ()&ERROR_MASK) {
                case 144:
                case 160:
                    SimpleTraceCollector updateCollector = new SimpleTraceCollector
                    (new StringBuffer (), this.device);
                    updateCollector.setMode (true);
                    updateCollector.renderBody ();
                    break;
                case 176:
                case 192:
                this.device.fetchLog ("SIMPLETRACE");
                break;
                default:
            }
        }
    }
    /**
     * When responseFlags has ACCESS_READ or bit 8, the command is copied into a longer zero-filled
     * array and byte 3 holds the added length. For example, flags 9 give 4+16+32 = 52 bytes with
     * byte 3 set to 48. When carrier is true, bit 0 of byte 13 is then set, or of byte 19 with
     * ACCESS_READ.
     */
    private byte[] buildCommand (final ByteCodec request, final boolean carrier) {
        byte[] data = request.getData ();
        int appendSize = 4;
        if ( (this.responseFlags & ACCESS_READ) !=0)
            appendSize += 16;
        if ( (this.responseFlags & ACCESS_MASK_8) !=0)
            appendSize += 32;
        if (appendSize>4) {
            byte[] extended = new byte[appendSize];
            for (int i = 0; i <extended.length;i++)
                extended[i] = i<data.length ? data[i] : (byte)0x00;
            extended[3] = (byte)(appendSize-4);
            data=extended;
        }
        if (carrier) {
            int offset = 13;
            if ( (this.responseFlags & ACCESS_READ) !=0)
                offset += 6;
            data[offset] |= 1;
        }
        return data;
    }
    /**
     * Records the code the next checked read must match, then traces and writes the whole buffer.
     * lastSentCommand is updated only after the write succeeds. An interrupted write ends the
     * thread; other I/O errors are logged and return false.
     */
    boolean send (byte[] buffer, byte expect) {
        this.expectedResponse = expect;
        try {
            this.traceBytes (buffer, buffer.length, '>');
            this.outputStream.write (buffer);
            this.lastSentCommand=buffer[0];
        }
        catch (java.io.InterruptedIOException e) {
            throw new MonitorThreadTerminateException (true);
        }
        catch (IOException e) {
            LogWriter.addEntry (6721,
            "FAILED TO WRITE BUFFER - "+e);
            return false;
        }
        return true;
    }
    /**
     * Pads the buffer according to the PAD bit in flags before sending; runProtocol uses it for
     * the two parameter replies, passing responseFlags.
     */
    boolean send (byte[] buffer, byte expect, byte flags) {
        return this.send (padCommand (buffer, flags), expect);
    }
    private void discardBuffer (final byte[] buffer) {
    }
    /**
     * Grows responseBuffer when it holds fewer than required bytes. The new size is double the
     * current size, capped at responseSize but never below required, and the old contents are
     * kept. For example, with capacity 24000 and required 30000, responseSize 100000 gives 48000
     * and responseSize 26000 gives 30000. Doubling in long avoids int overflow.
     */
    private void ensureResponseCapacity (final int required, final int responseSize) {
        if (this.responseBuffer.length >= required)
            return;
        int newSize = (int)Math.min ((long)responseSize, this.responseBuffer.length * 2L);
        if (newSize < required)
            newSize = required;
        byte[] larger = new byte[newSize];
        System.arraycopy (this.responseBuffer, 0, larger, 0, this.responseBuffer.length);
        this.responseBuffer = larger;
        LogWriter.addEntry (6132,
        "ReSize response buffer to "+newSize);
    }
    /**
     * The type counts as known only when field 15 is not *unknown and some error-mask status bit
     * is set; the short-response path in processResponse clears both, which forces detection on
     * the next poll.
     */
    private boolean isTypeKnown () {
        return (this.device.getField (15).equals ("*unknown") ||
        (this.device.getStatusBits ()&ERROR_MASK) ==0) ? false : true;
    }
}
