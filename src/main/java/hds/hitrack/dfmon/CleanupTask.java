/*
 * Composes an HTML mail for one request and sends it through a mail library, subject to a rate
 * limit. The request is a device report chosen by the device's status bits, a transport-history
 * notice, a test mail or a custom device report. send() drives the flow: loadConfig reads sender,
 * server, recipients and limits, and the static throttleList drops timestamps older than the
 * window and refuses the mail when the window is full. One write method then fills the body,
 * registerListeners wires logging, and each candidate local address is tried through prepareServer
 * and sendMail until one succeeds. throttleList and lastInterface are static, so the limit and
 * preferred interface are shared by every instance, and getStatus reports the last outcome.
 */
package hds.hitrack.dfmon;

import teltetix.HTMLImage;
import teltetix.HTMLImageList;
import teltetix.Htmlmailer;
import teltetix.HtmlmailerConnectionStatusEvent;
import teltetix.HtmlmailerEndTransferEvent;
import teltetix.HtmlmailerErrorEvent;
import teltetix.HtmlmailerEventListener;
import teltetix.HtmlmailerPITrailEvent;
import teltetix.HtmlmailerStartTransferEvent;
import teltetix.HtmlmailerTransferEvent;
import teltetix.TelteTixException;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;

/**
 * Builds an HTML report e-mail and sends it through the configured mail server,
 * limited to a configured number of mails per time window.
 */
final class CleanupTask {

    private static final int DEFAULT_PORT = 35000;
    static final int REQUEST_TRANSPORT_HISTORY = 1;
    static final int REQUEST_TEST_MAIL = 2;
    static final int REQUEST_DEVICE_REPORT = 3;
    /**
     * Millisecond timestamps of mails accepted for sending, appended in time order so index 0 is
     * the oldest entry.
     */
    private static List throttleList = new LinkedList();
    /**
     * Used until loadConfig reads MAILUSER_THROTTLECOUNT and MAILUSER_THROTTLEMINS. Those reads
     * default to the current values, so a value once loaded stays in effect if a later config
     * lacks the key.
     */
    private static int throttleCount = 20;
    private static int throttleMinutes = 30;
    /**
     * Local address of the last successful send, handed to LocalAddressEntry.selectAddresses on
     * the next send.
     */
    private static InetAddress lastInterface = null;

    private Device device;
    private int requestCode;
    private String status;
    private Htmlmailer mailer;
    private StringBuffer body;
    private String fromUser;
    private String mailServer;
    private String toUsers;
    private long messageId;
    private String subject;
    private String bodyPrefix;
    private InetAddress localAddress;
    private int mailPort;
    private String localInterface;
    private String docRoot;

    /**
     * Registers trace and error listeners on the mailer.
     */
    private boolean registerListeners() {
        try {
            mailer.addHtmlmailerEventListener( new HtmlmailerEventListener() {

                // Connection and protocol trace entries are logged only when debug bit 32 is set,
                // the bit the debug page labels SMTP; mail errors are logged regardless.
                public void connectionStatus(HtmlmailerConnectionStatusEvent hmcEvent) {
                    if (Config.hasFlag(32))
                        LogWriter.addEntry(35409,
                                "FTP Connection Event: " + hmcEvent.connectionEvent
                                + ", " + hmcEvent.description
                                + " [" + hmcEvent.statusCode + ']');
                }

                public void endTransfer(HtmlmailerEndTransferEvent hmcEvent) { /* not used */ }
                public void error(HtmlmailerErrorEvent hmcEvent) {
                    LogWriter.addEntry(35604,
                            "MAIL ERROR: " + hmcEvent.description);
                }

                // traces the protocol exchange; the marker shows the direction of each line
                public void PITrail(HtmlmailerPITrailEvent hmcEvent) {
                    // Direction 1 maps to '<', 0 to '>', and any other value keeps '!'; the int is
                    // cast back to char when logged.
                    int dirChar = '!';
                    switch (hmcEvent.direction) {
                        case 1: dirChar = '<'; break;
                        case 0: dirChar = '>'; break;
                    }
                    if (Config.hasFlag(32))
                        LogWriter.addEntry(35405,
                                "Mail Trace: " + (char) dirChar + ' ' + hmcEvent.message);
                }
                public void startTransfer(HtmlmailerStartTransferEvent hmcEvent) { /* not used */ }
                public void transfer(HtmlmailerTransferEvent hmcEvent) { /* not used */ }
            });
        } catch(TooManyListenersException TME) {
            // send stops on the false return, before any address is tried.
            LogWriter.addEntry(35613, "TOO MANY LISTENERS !");
            status = "Too Many Listeners - Email Failed";
            return false;
        }
        return true;
    }

    /**
     * requestCode stays 0, which send treats as a device report for this device.
     */
    CleanupTask(Device device) {
        this.device = device;
        requestCode = 0;
        status = "Not Started";
        localAddress = null;
    }

    /**
     * No device is set; a REQUEST_DEVICE_REPORT send needs setDevice and setBodyPrefix called
     * first.
     */
    CleanupTask(int requestCode) {
        this.device = null;
        this.requestCode = requestCode;
        status = "Not Started";
        localAddress = null;
    }

    void setBodyPrefix(String prefix) {
        bodyPrefix = prefix;
    }

    /**
     * Get the EMail configuration data.
     */
    private boolean loadConfig() {
        // The load time in milliseconds serves as the message ID and as the "Generated at" time in
        // every body, so it must be set before any write method runs.
        messageId = new Date().getTime();
        try {
            fromUser = Config.getStringValue("MAILUSER_SOURCE");
            mailServer = Config.getStringValue("MAILUSER_DESTINATION");
            toUsers = Config.getStringValue("MAILUSER_USERLIST");
            localInterface = Config.getStringValue("MAILUSER_LOCALIFACE");
            docRoot = Config.getStringValue("HTMLDocRoot");
            subject = Config.getStringValueOrDefault("MAILSUBJECT", "");
            throttleCount = Config.getIntValueOrDefault(
                    "MAILUSER_THROTTLECOUNT", throttleCount);
            throttleMinutes = Config.getIntValueOrDefault(
                    "MAILUSER_THROTTLEMINS", throttleMinutes);
        } catch(CodedException CE) {
            LogWriter.addEntry(35601, "(EmailUser) FAILED TO CONFIGURE");
            status = "Failed to Configure";
            return false;
        }
        // Sender and recipient list must be non-blank after trimming; a missing key surfaces as
        // CodedException instead.
        if ((fromUser.trim().length() <1) || (toUsers.trim().length() <1)) {
            status = "No Server or Mail Receipients defined";
            return false;
        }
        return true;
    }

    /**
     * The explanatory header is appended first, then TransportHistoryPage renders; the result is
     * always true and send ignores it.
     */
    private boolean writeTransportHistory(StringBuffer message) {
        message.append("<h2>Transport History</h2>\n");
        message.append("<p>This email has been generated because a data transfer");
        message.append(" (transport) to the Hi-Track Center has failed.");
        message.append("<br>Please determine and correct the cause of this failure");
        message.append(" and restart the transport process, usng the Administrator");
        message.append(" account and the 'Transport History' menu button.</p>");

        message.append("<p>If there are any entries in the 'Incident Reports' table");
        message.append(" then those device errors have not been notified to Hi-Track. ");

        message.append("<br>Generated at: \t<strong>");
        message.append(NetUtil.formatDate(new Date(messageId),
                NetUtil.slashDateTime));
        message.append(";   id: " + messageId);

        message.append("</strong>\n</p>\n");

        (new TransportHistoryPage(message)).renderBody();

        return true;
    }

    private boolean writeReport(StringBuffer message) {
        message.append("<h2>Report Generation</h2>\n");
        message.append("<p>Report Trigger: \t<strong>");
        message.append(NetUtil.escapeXml(device.getField(5)));
        message.append("</strong>\n");
        message.append("<br>Mail Message ID: \t<strong>");
        message.append(messageId);
        message.append("</strong>\n");
        message.append("<br>Generated at: \t<strong>");
        message.append(NetUtil.formatDate(new Date(messageId), NetUtil.slashDateTime));
        message.append("</strong>\n</p>\n");
        HtmlPageWriter pageWriter = null;
        int statusBits = device.getStatusBits();
        // The mask 0xf000 selects the device family and 0xff0 the type. For example 0x10C0 gives
        // 4096 and 192, so HardwareStatusPage; 0x3020 gives DeviceReportPage, and any other 0x3000
        // type gives ErrorReportPage.
        if ((statusBits&0xf000) == 4096)
            switch (statusBits&0xff0) {
                case 192:
                    pageWriter = new HardwareStatusPage(message, device);
                    break;
                default:
                    pageWriter = new DeviceDetailPage2(message, device);
                    break;
            }
        else if ((statusBits&0xf000) == 12288)
            switch (statusBits&0xff0) {
                case 32:
                    pageWriter = new DeviceReportPage(message, device);
                    break;
                default:
                    pageWriter = new ErrorReportPage(message, device);
            }
        else { // fibre device
            // Every type here is cast to FibreDevice; 0x2110, for instance, reaches this branch
            // with type 0x110 = 272 and gets CgiFcDisplay. An unlisted type sets status with the
            // type in hex and returns false, so send stops without mailing.
            switch (statusBits&0xff0) {
                case 16:
                    pageWriter = new BrocadeDeviceDisplay(message, (FibreDevice)device);
                    break;
                case 32:
                    pageWriter = new CiscoDeviceDetailPage(message, (FibreDevice)device);
                    break;
                case 48:
                case 272:
                case 304:
                    pageWriter = new CgiFcDisplay(message, (FibreDevice)device);
                    break;
                case 64:
                    pageWriter = new DeviceDisplayPage(message, (FibreDevice)device);
                    break;
                case 80:
                    pageWriter = new NetAppDeviceDisplay(message, (FibreDevice)device);
                    break;
                 case 96:
                    pageWriter = new AdiDisplayPage(message, (FibreDevice)device);
                    break;
                case 112:
                    pageWriter = new ArchivasDisplayPage(message, (FibreDevice)device);
                    break;
                case 128:
                    pageWriter = new NasPlatformDisplay(message, (FibreDevice)device);
                    break;
                case 320:
                    pageWriter = new McDataDeviceDisplay(message, (FibreDevice)device);
                    break;
                case 368:
                    pageWriter = new Es1DisplayPage(message, (FibreDevice)device);
                    break;
                case 576:
                    pageWriter = new McdNishanDisplayPage(message, (FibreDevice)device);
                    break;
                default:
                    status = "Invalid Device Type: "
                            + NetUtil.toHex(device.getStatusBits()&0xff0, 8)
                            + " for Device " + device.getField(-2);
                    LogWriter.addEntry(35503, status);
                    return false;
            }
        }
        pageWriter.renderBody();
        return true;
    }

    private boolean writeCustomMail(StringBuffer message) {
        // StringBuilder(String) throws NullPointerException on null, so bodyPrefix must be set
        // first. The prefix, ID and time go to the page as its extra text rather than straight
        // into message.
        StringBuilder extra = new StringBuilder(bodyPrefix);
        extra.append("<p>Mail Message ID: \t<strong>");
        extra.append(messageId);
        extra.append("</strong>\n");
        extra.append("<br>Generated at: \t<strong>");
        extra.append(NetUtil.formatDate(new Date(messageId), NetUtil.slashDateTime));
        extra.append("</strong>\n</p>\n");
        DeviceReportPage2 pageWriter = new DeviceReportPage2(message, device);
        pageWriter.setExtra(extra.toString());
        pageWriter.renderBody();

        return true;
    }

    private boolean writeTestMail(StringBuffer message) {
        message.append("<h2>Hi-Track Monitor Test Mail</h2>\n");
        message.append("<p>This email has been generated as a test for Hi-Track Monitor's");
        message.append(" email facility.</p>");
        message.append("<p>Generated at: \t<strong>");
        message.append(NetUtil.formatDate(new Date(messageId), NetUtil.slashDateTime));
        message.append(";   id: " + messageId).append("</strong>\n</p>\n");
        return true;
    }

    String getStatus() { return status; }

    void send() {
        if (!loadConfig()) return;

        // With throttleMinutes 30 the window is 30*60*1000 = 1,800,000 ms, so entries older than
        // now minus 30 minutes are dropped; the 60L literal keeps the product in long arithmetic.
        Long messageTime = new Long(new Date().getTime());
        Long throttleTime = new Long(messageTime.longValue()
                - (throttleMinutes*60L*1000));
        if (Config.hasFlag(32)) {
            if (throttleList.size() <1) LogWriter.addEntry(35415,
                    "No Entries in Throttle List");
            else {
                Date throttleDate = new Date(((Long)throttleList.get(0)).longValue());
                LogWriter.addEntry(35416,
                        "Oldest Throttle Entry at "
                        + NetUtil.formatDate(throttleDate, NetUtil.dayTime)
                        + " of " + throttleList.size() + " entries");
                LogWriter.addEntry(35417,
                        "Delete Entries Before "
                        + NetUtil.formatDate(new Date(throttleTime.longValue()),
                        NetUtil.dayTime));
            }
        }
        // drop entries that are older than the throttle window
        while (throttleList.size() >0) {
            if (((Long)throttleList.get(0)).longValue() < throttleTime.longValue())
                throttleList.remove(0);
            else break;
        }
        // With throttleCount 20 and 20 entries still inside the window, the mail is refused and
        // not recorded; a count of 0 or less disables the limit.
        if ((throttleCount > 0) && (throttleList.size() >= throttleCount)) {
            LogWriter.addEntry(35514, "Mail msgId "
                    + messageId + " has been throttled");
            return;
        }
        // Recorded before the body is built or sent, so a mail that fails later still counts
        // toward the limit.
        throttleList.add(messageTime);

        // A fresh mailer per send, so the listener registered below belongs to this mailer alone.
        mailer = new Htmlmailer();
        mailer.setRuntimeLicense(Config.getEncodedConstant());

        body = new StringBuffer();
        // requestCode 0 without a device falls to the default branch and fails as an invalid
        // request code; a non-zero code uses the switch even when a device is set.
        if (requestCode == 0 && device != null) {
            if (!writeReport(body)) return;
        } else switch(requestCode) {
            case REQUEST_TRANSPORT_HISTORY:
                writeTransportHistory(body);
                break;
            case REQUEST_TEST_MAIL:
                writeTestMail(body);
                break;
            case REQUEST_DEVICE_REPORT:
                writeCustomMail(body);
                // A non-empty subject wins in sendMail, so this fixed subject replaces the
                // configured MAILSUBJECT.
                subject = "Device Not Monitored";
                break;
            default:
                status = "Invalid request code: " + requestCode;
                return;
        }
        if (!registerListeners()) return;
        boolean isSent = false;
        InetAddress [] addressList = LocalAddressEntry.selectAddresses(
                localInterface, lastInterface);
        // Stops at the first address that sends. With an empty list no attempt is made, and status
        // keeps its previous value, which is then logged.
        for (int loopC = 0; ( (true != isSent) && (loopC < addressList.length) ); loopC++) {
            localAddress = addressList[loopC];
            prepareServer();
            isSent = sendMail();
            if (true == isSent) lastInterface = localAddress;
            if (( (true != isSent) && Config.hasFlag(32)))
                LogWriter.addEntry(35412, "Send Via Interface "
                        + localAddress.getHostAddress() + " Failed: " + status);
        }
        if (true != isSent) LogWriter.addEntry(35608, status);
    }


    private boolean sendMail() {
        try {
            mailer.setLocalHost(localAddress.getHostAddress());
            mailer.setMailServer(mailServer);
            // mailPort stays -1 unless prepareServer parsed a port; in that case the library's own
            // port setting is left unchanged.
            if (mailPort > 0) mailer.setMailPort(mailPort);
            mailer.setMessageDate(NetUtil.formatDate(new Date(), NetUtil.rfc822Date));
            if (Config.hasFlag(32))
                LogWriter.addEntry(35418,
                        "Mail Timestamp: " + mailer.getMessageDate());
            mailer.setMessageHTML(body.toString());
            // Images are read after the HTML is set, and each file reference is made absolute
            // under the document root: docRoot "htdocs" and file "img/a.gif" become the absolute
            // path of htdocs, a separator, then "img/a.gif".
            HTMLImageList imageList = mailer.getImages();
            String docPrefix = (new File(docRoot)).getAbsolutePath() + File.separator;
            HTMLImage testImage;
            String fileName;
            for (int loopC = 0; loopC < imageList.size(); loopC++) {
                testImage = imageList.item(loopC);
                fileName = docPrefix + testImage.getFile();
                if (Config.hasFlag(32))
                    LogWriter.addEntry(35406, "Include [" + loopC + "]: "
                            + fileName);
                testImage.setFile(fileName);
            }
            mailer.setFrom(fromUser);
            // Semicolon-separated recipients become comma-separated, e.g. "a;b" becomes "a,b".
            mailer.setSendTo(toUsers.replace(';', ','));
            // Subject order: a non-empty configured or request subject, then a fixed error subject
            // when there is no device, then one naming the device's "name" field.
            if ((null != subject) && (subject.length() >= 1)) mailer.setSubject(subject);
            else if (null==device) mailer.setSubject("Hi-Track Monitor Error");
            else mailer.setSubject("Hi-Track reported error at '"
                    + device.getFieldValue("name") + '\'');
            mailer.send();
            status = "Sent Email ID." + messageId + " via "
                    + mailer.getLocalHost() + '/' + mailServer + " to " + toUsers;
            LogWriter.addEntry(35107,status);
            return true;
        } catch(TelteTixException E) {
            // A library failure is kept in status and returned as false, so send moves on to the
            // next address.
            status = "FAILED TO SEND HTML EMAIL: " + E.getMessage();
        }
        return false;
    }

    private void prepareServer() {
        // A sender without '@' gets '@' plus this address's canonical host name; fromUser is
        // changed in place, so later attempts keep the first host name added.
        String testName = localAddress.getCanonicalHostName();
        if ((fromUser.indexOf('@')<0) && (null != testName))
            fromUser += '@' + testName;
        mailPort = -1;
        // "host:port" is split: "smtp:2525" sets mailPort 2525 and mailServer "smtp", while no
        // colon or one at index 0 leaves -1. A non-numeric port is logged and leaves -1, but the
        // host part is still cut; mailServer is shortened in place.
        int colon = mailServer.indexOf(':');
        String portString = "";
        if (colon > 0) {
            try {
                portString = mailServer.substring(colon+1);
                mailPort = Integer.parseInt(portString);
                LogWriter.addEntry(35110,
                        "Set Mail Server Port: " + mailPort);
            } catch(NumberFormatException NFE) {
                status = "FAILED TO DECODE MAIL SERVER PORT: " + portString;
                LogWriter.addEntry(35611, status);
                mailPort = -1;
            }
            mailServer = mailServer.substring(0, colon);
        }
    }

    void setDevice(Device device) {
        this.device = device;
    }
}
