package hds.hitrack.dfmon;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Assume;
import org.junit.Test;

/**
 * Call home as the program runs it: the agents are made by Config.loadConfigFile from the config
 * file, CallHomeAgent.initialise starts the store, the daily report (HitDFmon.writeDailyReport) and
 * an incident report are queued, and thread CHA delivers them to real local servers.
 */
public class CallHomeJobsTest {
    File dir, ftpDir;
    FtpServer ftp;
    FtpServerFactory ftpFactory;
    BaseUser ftpUser;
    File ftpHome;
    Process socat;

    /** Program state as a fresh start with this config file (the agent's keys, host last). */
    void start(String agentKeys) throws Exception {
        CallHomeAgent.stopActivity();                 // as the Stop command does, for a thread left running
        awaitIdle();
        dir = Files.createTempDirectory("callhome").toFile();
        ftpDir = new File(dir, "ftpDir");
        File config = new File(dir, "HitDFmon.config");
        Files.write(config.toPath(), ("FTPdirectory = " + ftpDir + "\nSiteId = site1\nDefaultIFace = lo:127.0.0.1\n"
            + "LogNameTemplate = " + dir + "/MonLog\nCallHomeCount = 1\nInactiveTransport = yes\n"
            + "DFFileStore = " + dir + "/DFFILE.STORE\nDFTempStore = " + dir + "/devices.export\n"
            + "SecretStore = " + dir + "/object.dat28\n" + agentKeys).getBytes());
        setStatic(Config.class, "loaded", Boolean.FALSE);          // agents are made on the first load
        setStatic(ReportFile.class, "ftpDirectory", null);
        setStatic(ReportFile.class, "reportStorePath", null);
        setStatic(ReportFile.class, "reportList", new LinkedList());
        CallHomeAgent.agents.clear();
        Config.loadDefaults();
        Config.loadConfigFile(config.getPath());
        DataStore.initialise(false);
        SecurityStore.load();
        CallHomeAgent.initialise();
        awaitIdle();
    }

    static void setStatic(Class c, String name, Object value) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Waits (at most 45 s) until thread CHA has ended. */
    static void awaitIdle() throws InterruptedException {
        Thread.sleep(200);
        for (int i = 0; i < 450 && CallHomeAgent.isRunning(); i++)
            Thread.sleep(100);
        assertFalse(CallHomeAgent.getStatus(), CallHomeAgent.isRunning());
    }

    /** The daily report and an incident report with an XML marker, made in one hold as the program does. */
    ReportFile makeReports(boolean incident) throws Exception {
        CallHomeAgent.startHold();
        HitDFmon.INSTANCE.writeDailyReport();
        ReportFile xml = null;
        if (incident) {
            xml = new ReportFile(null, "snmpinc", 'I');
            xml.appendText("<Report>" + ReportFile.xferTypeFtp + "<Data>x</Data></Report>\r\n");
            xml.setTransferOffset(8);
            xml.closeReport(true);
        }
        assertEquals(incident ? 2 : 1, ReportFile.getReportCount());
        CallHomeAgent.stopHold();
        return xml;
    }

    String history() throws Exception {
        return new String(Files.readAllBytes(new File(ftpDir, "logFile").toPath()), "ISO-8859-1");
    }

    /** The daily report header: site, 'F' marker (or the agent's letter), the agent's target at 112. */
    static void assertDailyReport(byte[] b, char marker, String target) {
        assertEquals(154, b.length);
        assertEquals("SITE1  ", new String(b, 0, 7));
        assertEquals(marker, (char) b[19]);
        assertEquals(String.format("%-30s", target), new String(b, 112, 30));
        assertEquals("\r\n", new String(b, 152, 2));
    }

    void startFtp(String password, int port) throws Exception {
        startFtp(password, port, null);
    }

    void startFtp(String password, int port, File implicitTlsKeys) throws Exception {
        ftpHome = Files.createTempDirectory("ftphome").toFile();
        FtpServerFactory sf = ftpFactory = new FtpServerFactory();
        ftpUser = new BaseUser();
        ftpUser.setName("call");
        ftpUser.setPassword(password);
        ftpUser.setHomeDirectory(ftpHome.getPath());
        List<Authority> auth = new ArrayList<Authority>();
        auth.add(new WritePermission());
        ftpUser.setAuthorities(auth);
        sf.getUserManager().save(ftpUser);
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(port);
        if (implicitTlsKeys != null) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(implicitTlsKeys);
            ssl.setKeystoreType("PKCS12");
            ssl.setKeystorePassword("changeit");
            lf.setSslConfiguration(ssl.createSslConfiguration());
            lf.setImplicitSsl(true);
        }
        sf.addListener("default", lf.createListener());
        ftp = sf.createServer();
        ftp.start();
    }

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    static String ftpKeys(int port, String password) {
        return "FTPport = " + port + "\nFTPuserName = call\nFTPpassword = " + password + "\nFTPhost = 127.0.0.1\n";
    }

    static Object loadedBefore;

    @BeforeClass
    public static void saveState() throws Exception {
        java.lang.reflect.Field f = Config.class.getDeclaredField("loaded");
        f.setAccessible(true);
        loadedBefore = f.get(null);
    }

    /** Leaves no agent, queued report or cached report folder of this class to the classes after it. */
    @AfterClass
    public static void clearState() throws Exception {
        CallHomeAgent.stopActivity();
        awaitIdle();
        CallHomeAgent.agents.clear();
        setStatic(Config.class, "loaded", loadedBefore);
        setStatic(ReportFile.class, "ftpDirectory", null);
        setStatic(ReportFile.class, "reportStorePath", null);
        setStatic(ReportFile.class, "reportList", new LinkedList());
    }

    @After
    public void stop() throws Exception {
        awaitIdle();
        if (ftp != null) ftp.stop();
        if (socat != null) socat.destroy();
    }

    @Test(timeout = 60000)
    public void ftpDeliversTheDailyReportAndRecordsIt() throws Exception {
        int port = freePort();
        startFtp("home", port);
        start(ftpKeys(port, "home"));
        assertEquals(1, CallHomeAgent.getAgentCount());
        makeReports(false);
        awaitIdle();
        assertEquals(0, ReportFile.getReportCount());
        File[] got = ftpHome.listFiles();
        assertEquals(1, got.length);
        // one name in the upload and the history, the site once
        String name = got[0].getName();
        assertTrue(name, name.matches("htdf_cfg\\.SITE1_812_\\d{14}_\\d{5}"));
        assertDailyReport(Files.readAllBytes(got[0].toPath()), 'F', "127.0.0.1");
        String h = history();
        assertTrue(h, h.contains("<Code>SEND OK</Code>") && h.contains("<Detail name=\"" + name + "\""));
        assertEquals(2, new File(ftpDir.getPath()).list().length);   // logFile and Report.Store remain
        assertEquals(0, new File(ftpDir, "Report.Store").length());

        // the rewritten config keeps the agent, its host last so a restart makes it again
        Config.rewriteConfigFile();
        String cfg = new String(Files.readAllBytes(new File(dir, "HitDFmon.config").toPath()));
        assertTrue(cfg, cfg.matches("(?s).*\nFTPport +=  ?" + port + "\n.*\nCallHomeEnabled  = yes\nFTPhost          = 127\\.0\\.0\\.1\\s*"));
    }

    @Test(timeout = 60000)
    public void ftpsDeliversOverTlsUnchanged() throws Exception {
        // the agent's SSL profile (type 7) selects TLS; the JDK must trust the server's certificate
        int port = freePort();
        File keys = keyStore();
        startFtp("home", port, keys);
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            start("FtpSslId = Vendor FTP\n" + ftpKeys(port, "home"));
            makeReports(true);
            awaitIdle();
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
        assertEquals(0, ReportFile.getReportCount());
        File[] got = ftpHome.listFiles();
        assertEquals(2, got.length);
        for (File f : got) {
            String text = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
            if (f.getName().startsWith("htdf_cfg")) assertDailyReport(text.getBytes("ISO-8859-1"), 'F', "127.0.0.1");
            else assertTrue(text, text.startsWith("<Report>" + ReportFile.xferTypeFtp));
        }
    }

    @Test(timeout = 90000)
    public void refusedDeliveryIsLoggedKeptAndRetriedAfterRestart() throws Exception {
        // server down: the one attempt (CallHomeCount 1) fails, the reports stay for the next start
        int port = freePort();
        start("CallHomeRetry = 30\n" + ftpKeys(port, "home"));
        makeReports(false);
        awaitIdle();
        assertTrue(history(), history().contains("<Code>CONNECT FAIL</Code>"));
        assertEquals(1, ReportFile.getReportCount());
        assertTrue(new File(ftpDir, "Report.Store").length() > 0);

        // a restart reloads the store (a stray report file is removed); wrong password, two attempts
        // CallHomeRetry (30 s) apart: the server takes the password in between
        startFtp("other", port);
        ((ConfigItem) Config.getItem("CallHomeCount")).setValue(2);
        File stray = new File(ftpDir, "CHAP0000000001.htdf_cfg");
        Files.write(stray.toPath(), "old".getBytes());
        setStatic(ReportFile.class, "reportList", new LinkedList());
        CallHomeAgent.initialise();
        assertFalse(stray.exists());
        long end = System.currentTimeMillis() + 10000;
        while (!CallHomeAgent.getStatus().startsWith("Sleeping") && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertTrue(CallHomeAgent.getStatus(), CallHomeAgent.getStatus().startsWith("Sleeping for 30 seconds, before attempt 2 of 2"));
        assertEquals(0, ftpHome.list().length);
        ftpUser.setPassword("home");
        ftpFactory.getUserManager().save(ftpUser);
        awaitIdle();
        assertEquals(0, ReportFile.getReportCount());
        assertEquals(1, ftpHome.list().length);
        String h = history();
        assertEquals(h, 2, h.split("<Code>CONNECT FAIL</Code>").length - 1);
        assertTrue(h, h.contains("<Code>SEND OK</Code>"));
    }

    @Test(timeout = 60000)
    public void reportStoreKeepsQuotedTextAndSkipsCutLines() throws Exception {
        // server down: the report stays; its customer text holds a quote and a comma
        start(ftpKeys(freePort(), "home"));
        CallHomeAgent.startHold();
        DfDevice df = new DfDevice("DF1", "Room \"A\", 2", "SITE1", "df", "10.0.0.1", "");
        df.setField(2, "SN1");
        ReportFile report = new ReportFile(df, "dfst_1", 'I');
        report.appendText("<Report/>\r\n");
        report.closeReport(true);
        CallHomeAgent.stopHold();
        awaitIdle();
        assertEquals(1, ReportFile.getReportCount());

        // a restart reads a store that an interrupted write left with a cut line and a blank one
        File store = new File(ftpDir, "Report.Store");
        Files.write(store.toPath(), ("/x/CHAP1.cut,P\n\n" + new String(Files.readAllBytes(store.toPath()))).getBytes());
        setStatic(ReportFile.class, "reportList", new LinkedList());
        ReportFile.loadReportStore();
        assertEquals(1, ReportFile.getReportCount());
        assertEquals("Room \"A\", 2", ReportFile.getReports()[0].getFieldValue(ReportFile.fieldCustomer));
    }

    @Test(timeout = 60000)
    public void httpsPutDeliversEachReportWithItsMarker() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        final Map<String, byte[]> stored = new Hashtable<String, byte[]>();
        server.createContext("/", ex -> {
            stored.put(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), ex.getRequestBody().readAllBytes());
            ex.sendResponseHeaders(201, -1);
            ex.close();
        }).setAuthenticator(new BasicAuthenticator("calls") {
            public boolean checkCredentials(String user, String password) {
                return user.equals("call") && password.equals("home");
            }
        });
        server.start();
        try {
            start("HTTPsPort = " + server.getAddress().getPort() + "\nFTPuserName = call\nFTPpassword = home\n"
                + "HttpsCertRE = .*CN=localhost.*\nHTTPsHost = 127.0.0.1\n");
            makeReports(true);
            awaitIdle();
            assertEquals(0, ReportFile.getReportCount());
            assertEquals(stored.keySet().toString(), 2, stored.size());
            for (String key : stored.keySet()) {
                byte[] body = stored.get(key);
                if (key.startsWith("PUT /call/htdf_cfg.SITE1_812_")) {
                    assertDailyReport(body, 'H', "127.0.0.1");
                } else {
                    assertTrue(key, key.matches("PUT /call/SITE1_812_\\d{14}_\\d{5}_snmpinc_null\\.xml"));
                    assertTrue(new String(body), new String(body).startsWith("<Report><XferType>HTTPS </XferType>"));
                }
            }
            assertTrue(history(), history().contains("<Code>SEND OK</Code>"));
            assertEquals(0, ftpDir.list((d, n) -> n.endsWith(".tmp")).length);
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 60000)
    public void smtpMailsTheReportsZipped() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.start();
        try {
            int port = mail.getSmtp().getPort();
            start("SmtpPort = " + port + "\nSmtpHost = 127.0.0.1\n");
            makeReports(true);
            awaitIdle();
            assertEquals(0, ReportFile.getReportCount());
            MimeMessage[] got = mail.getReceivedMessages();
            assertEquals(1, got.length);
            assertEquals("HTM SITE1: Incident", got[0].getSubject());
            assertTrue(got[0].getFrom()[0].toString().endsWith(".Monitor@SITE1.hit"));
            assertEquals("callhome.server@vendor.example", got[0].getAllRecipients()[0].toString());
            Multipart mp = (Multipart) got[0].getContent();
            byte[] zip = mp.getBodyPart(mp.getCount() - 1).getInputStream().readAllBytes();
            assertZip(zip, 'M', "127.0.0.1:" + port, "<XferType>SMTP  </XferType>");
            String h = history();
            assertTrue(h, h.contains("<Code>Send Successful</Code>") && h.contains("<Code>Report Sent</Code>"));
        } finally {
            mail.stop();
        }
    }

    /** The zip holds the daily report and the incident report, marked for the agent that sent it. */
    static void assertZip(byte[] zip, char marker, String target, String xmlMarker) throws Exception {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        int n = 0;
        for (ZipEntry e; (e = in.getNextEntry()) != null; n++) {
            byte[] b = in.readAllBytes();
            if (e.getName().startsWith("htdf_cfg")) {
                assertTrue(e.getName(), e.getName().matches("htdf_cfg\\.SITE1_812_\\d{14}_\\d{5}"));
                assertDailyReport(b, marker, target);
            } else {
                assertTrue(e.getName(), e.getName().matches("SITE1_812_\\d{14}_\\d{5}_snmpinc_null\\.xml"));
                assertTrue(new String(b), new String(b).startsWith("<Report>" + xmlMarker));
            }
        }
        assertEquals(2, n);
    }

    @Test(timeout = 60000)
    public void dialUpCentreReadsTheZipOverTheModem() throws Exception {
        Assume.assumeTrue(new File("/usr/bin/socat").exists());
        start("DialUpComPort = COM1\nDialUpNumber = ATDT5551234\n");
        File monitorEnd = new File(dir, "ttyHT0"), modemEnd = new File(dir, "ttyHT1");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + monitorEnd, "pty,raw,echo=0,link=" + modemEnd)
            .redirectErrorStream(true).start();
        for (int i = 0; i < 50 && !(monitorEnd.exists() && modemEnd.exists()); i++) Thread.sleep(100);
        System.setProperty("javax.comm.ports", "COM1=" + monitorEnd);
        stubs.ModemCentre centre = new stubs.ModemCentre(modemEnd.getPath(), "dfmon.zip", false);
        centre.start();
        assertEquals(1, CallHomeAgent.getAgentCount());
        makeReports(true);
        awaitIdle();
        // no answer: logged, the reports wait for the next start
        assertTrue(history(), history().contains("<Code>DIAL FAILED</Code>") && history().contains("Failed to Connect: NO CARRIER"));
        assertEquals(2, ReportFile.getReportCount());
        centre.answer = true;
        centre.lines.clear();
        CallHomeAgent.startActivity();
        awaitIdle();
        assertEquals(0, ReportFile.getReportCount());
        assertEquals(0x9B, centre.callType);
        assertEquals("SITE1", centre.terminalId);
        assertTrue(centre.loggedOff);
        assertZip(centre.received, 'D', "ATDT5551234", "<XferType>DialUp</XferType>");
        assertEquals("[AT&F1, ATDT5551234, +++ATH0]", centre.lines.toString());
        String h = history();
        assertTrue(h, h.contains("<Code>Dial Successful</Code>") && h.contains("<Code>Send Successful</Code>"));
    }

    @Test(timeout = 30000)
    public void noticeMailIsRefusedByTheLicenceCheckAndThrottled() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.start();
        try {
            start("MailUser_Destination = 127.0.0.1:" + mail.getSmtp().getPort() + "\nMailUser_UserList = a@localhost;b@localhost\n"
                + "MailUser_LocalIface = lo:127.0.0.1\nMailUser_ThrottleCount = 2\nMailUser_ThrottleMins = 10\n");
            setStatic(CleanupTask.class, "throttleList", new LinkedList());
            CleanupTask test = new CleanupTask(CleanupTask.REQUEST_TEST_MAIL);
            test.send();
            assertTrue(test.getStatus(), test.getStatus().startsWith("FAILED TO SEND HTML EMAIL"));
            assertEquals(0, mail.getReceivedMessages().length);
            CleanupTask history = new CleanupTask(CleanupTask.REQUEST_TRANSPORT_HISTORY);
            history.send();                               // the body (transport history page) is built first
            assertTrue(history.getStatus(), history.getStatus().startsWith("FAILED TO SEND HTML EMAIL"));
            CleanupTask third = new CleanupTask(CleanupTask.REQUEST_TEST_MAIL);
            third.send();                                 // over the limit of two mails in 10 minutes
            assertEquals("Not Started", third.getStatus());
            assertEquals(0, mail.getReceivedMessages().length);
        } finally {
            mail.stop();
        }
    }

    static File keys;

    static File keyStore() throws Exception {
        if (keys != null) return keys;
        File f = new File(Files.createTempDirectory("keys").toFile(), "k.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-alias", "t", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", f.getPath(),
            "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return keys = f;
    }

    @Test(timeout = 20000)
    public void obsoleteFileStoreDataIsPurgedDaily() throws Exception {
        start("");
        File store = new File(dir, "FileStore"), old = new File(store, "10.9.9.9/20260101_000000000");
        old.mkdirs();
        Files.write(new File(old, "FAL_A_B_20260101_000000000.log").toPath(), "x".getBytes());
        Files.write(new File(store, "stray.txt").toPath(), "x".getBytes());
        String was = DeviceFileStorePoll.fileStoreDir;
        DeviceFileStorePoll.fileStoreDir = store.getPath();
        try {
            CallHomeRecord.purgeObsoleteDirectories();    // no software device uses the folder
        } finally {
            DeviceFileStorePoll.fileStoreDir = was;
        }
        assertEquals(0, store.list().length);
    }

    @Test(timeout = 20000)
    public void noticesAreLimitedPer24Hours() throws Exception {
        start("MaxCallHome24H = 2\n");
        setStatic(CallHomeLimiter.class, "maxCalls", -1);
        List calls = new LinkedList();
        for (int i = 0; i < 2; i++) {
            CallHomeLimiter call = new CallHomeLimiter(true);
            assertTrue(call.isWithinLimit(calls));
            calls.add(call);
        }
        assertFalse(new CallHomeLimiter(true).isWithinLimit(calls));
        // a day later the old calls no longer count
        for (Object call : calls) setField(call, "created", new java.util.Date(System.currentTimeMillis() - 86500000L));
        assertTrue(new CallHomeLimiter(true).isWithinLimit(calls));
        assertEquals(0, calls.size());
        setStatic(CallHomeLimiter.class, "maxCalls", -1);
    }

    static void setField(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static SSLContext serverContext() throws Exception {
        File f = keyStore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(f), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
