package hds.hitrack.dfmon;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import TalvoLio.HttpClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import teltetix.Http;

/**
 * HTTP(S) device families against stand-in devices: the files of stubs/http/ served by the JDK's
 * HttpsServer (HiC2NAS, self-signed certificate put in the JVM's trust store as a site would) and
 * HttpServer (HDDS ES1).
 */
public class HttpFamiliesTest {
    static File dir;
    static HttpsServer https;
    static HttpServer http;
    static SSLSocketFactory oldFactory;

    /** Serves stubs/http/<folder>/<request path> (a folder: its index.html), 404 when there is no such file. */
    static HttpHandler files(final String folder) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                // A path ending in "/" is served as that folder's index.html.
                File f = new File("stubs/http/" + folder + path + (path.endsWith("/") ? "index.html" : ""));
                // The request body is closed before the reply is sent.
                ex.getRequestBody().close();
                if (!f.isFile()) {
                    // A length of -1 sends the 404 with no body.
                    ex.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(f.toPath());
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                }
                ex.close();
            }
        };
    }

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("dfhttp").toFile();
        Config.loadDefaults();
        Config.loadConfigFile(new File(dir, "HitDFmon.config").getPath());
        Config.ensureConfigFile();
        String[][] values = { { "DFFileStore", "DFFILE.STORE" }, { "LogNameTemplate", "MonLog" }, { "FTPdirectory", "ftp" } };
        for (int i = 0; i < values.length; i++)
            Config.getItem(values[i][0]).setValue(new File(dir, values[i][1]).getPath());
        new File(dir, "ftp").mkdir();
        // This static must point into the folder before any poll builds its local directory from
        // it.
        DeviceFileStorePoll.fileStoreDir = new File(dir, "FileStore").getPath();
        DataStore.initialise(false);

        File keys = new File(dir, "device.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "device",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(),
            "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // If keytool fails, the keystore is missing and everything below would fail in less plain
        // ways.
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(keys);
        ks.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The one self-signed certificate is both the server's key and the client's trust anchor.
        tmf.init(ks);
        SSLContext server = SSLContext.getInstance("TLS");
        // The server needs only key managers and the client only trust managers.
        server.init(kmf.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        // the device certificate in the JVM's trust store, for java.net.URL and for elvovo.Https
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        // These properties reach code that takes the JVM's default SSL setup. They only work if
        // that default context has not yet been made in this JVM.
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        // Port 0 takes a free port, and backlog 0 means the system default.
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(server));
        https.createContext("/", files("c2nas"));
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", files("hdds"));
        // HttpServer routes to the longest matching context, so /program/ is served from dvm and
        // everything else from hdds.
        http.createContext("/program/", files("dvm"));
        http.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Reports this class made are removed so they do not reach other test classes.
        SnmpFamiliesTest.dropReports();
        https.stop(0);
        http.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    static String log() throws Exception {
        LogWriter.flushQueue();
        // flushQueue writes queued lines first. The name is LogNameTemplate plus today's date and
        // ".log".
        return new String(Files.readAllBytes(new File(dir, "MonLog" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log").toPath()), "ISO-8859-1");
    }

    /**
     * A HiC2NAS poll downloads status and event files of both controllers over HTTPS; reading them
     * (XmlTreeReader on Xmlp) meets the licence check, so the poll counts no valid file. The log
     * fetch (elvovo.Https, no licence check) requests the log and sends the archive as a report.
     */
    @Test(timeout = 60000)
    public void hic2nasPollDownloadsFilesAndFetchesLog() throws Exception {
        String addr = "127.0.0.1:" + https.getAddress().getPort();
        DeviceSW_HiC2nas nas = new DeviceSW_HiC2nas("NAS1", "Room 5", "SITE001", addr, addr);
        nas.updateStatus(15, 1);
        nas.poll();
        File store = new File(nas.getLocalDirectoryName());
        String hw = new String(Files.readAllBytes(new File(store, "p1_hwstatus.xml").toPath()));
        assertTrue(hw, hw.contains("<SerialNumber>C2N00012345</SerialNumber>"));
        assertTrue(new File(store, "p0_event.xml").isFile());
        String log = log();
        assertTrue(log, log.contains("TelteTix Exception") && log.contains("Format Error"));
        assertEquals(2, nas.getStatusBits() & 0xf);
        assertEquals("File Error", nas.getField(4));

        assertTrue(nas.startLogFetch(0));
        // Waits at most 300 × 100 ms = 30 s, inside the test's 60 s timeout.
        for (int i = 0; i < 300 && !"complete".equals(nas.getField(-5)) && !"failed".equals(nas.getField(-5)); i++)
            Thread.sleep(100);
        // The log is the failure message, so a fetch that fails shows why.
        assertEquals(log(), "complete", nas.getField(-5));
        assertTrue(log(), log().contains("Successfully Requested getlog"));
        assertTrue(log(), log().matches("(?s).*Add File: \\S*C2NASZIP0.*")); // the archive sent as a report
    }

    /**
     * A DVM device manager poll (DeviceUpdate, java.net.URL): folder listings, the latest PRD
     * archive downloaded and unpacked, a new failure report downloaded and sent as an incident.
     */
    @Test(timeout = 30000)
    public void dvmPollFetchesProductDataAndFailureReport() throws Exception {
        // softMonDays is static and stays at this value for the rest of the JVM.
        DeviceFileStorePoll.softMonDays = 100000; // the stand-in's report folder counts as recent
        DeviceUpdate dvm = new DeviceUpdate("DVM1", "Room 7", "DeviceUpdate", "127.0.0.1:" + http.getAddress().getPort());
        assertTrue(dvm.poll());
        File local = new File(DeviceFileStorePoll.fileStoreDir, dvm.getLocalDirectoryName());
        assertTrue(new File(local, "PRD/prd.txt").isFile()); // unpacked from the PRD archive
        assertTrue(new File(local, "20261210_120000000/FAL_DVM_SER0001_20261210_120000000.txt").isFile());
        assertEquals(1, dvm.getStatusBits() & 0xf);
        assertEquals("SER0001", dvm.getField(2));
        assertTrue(dvm.getField(4), dvm.getField(4).startsWith("FAL 2026/12/10"));
        assertTrue(SnmpFamiliesTest.reports().contains("controller 0 drive 3 failed"));
        // a device where nothing listens takes the "No Access" branch
        DeviceUpdate down = new DeviceUpdate("DVM2", "Room 7", "DeviceUpdate", "127.0.0.1:" + MonitorRunTest.freePort());
        assertFalse(down.poll());
        assertEquals("No Access", down.getField(4));
    }

    /**
     * HDDS ES1 log collection: teltetix.Http refuses, the collection ends FAILED. Behind the check
     * the engine Http drives delivers the device's answers to the monitor's HttpLogListener.
     */
    @Test(timeout = 30000)
    public void hddsLogCollectionMeetsLicenceCheck() throws Exception {
        FibreDevice fd = new FibreDevice("HDDS1", "Room 6", "", "SITE001", "127.0.0.1:" + http.getAddress().getPort(), "", "public");
        fd.updateStatus(0xff0 | FibreDevice.STATUS_PROVISIONAL, 0x0170);   // the DDS family
        HddsEs1Sys sys = (HddsEs1Sys) fd.getSystemData();
        assertTrue(sys.beginCollection());
        // Waits at most 100 × 100 ms = 10 s.
        for (int i = 0; i < 100 && !sys.describeField(HddsEs1Sys.FIELD_STATUS).equalsIgnoreCase("failed"); i++)
            Thread.sleep(100);
        assertEquals("failed", sys.describeField(HddsEs1Sys.FIELD_STATUS).toLowerCase());
        assertTrue(log(), log().contains("TelteTix Exception"));

        // reporting rule: a new message of severity < 400 is critical once; an unreadable date is passed over
        HddsEs1Message bad = new HddsEs1Message(1, sys);
        bad.fields[HddsEs1Message.FIELD_DATE].setValue("not a date");
        HddsEs1Message fresh = new HddsEs1Message(2, sys);
        fresh.fields[HddsEs1Message.FIELD_DATE].setValue("2099-01-01 00:00:00");
        sys.addSubObject(3, bad);
        sys.addSubObject(3, fresh);
        ReportBuilder report = sys.buildReport(fd);
        // The message with the unreadable date is passed over, and only the fresh one counts.
        assertEquals(report.report.toString(), 1, report.criticalCount);
        assertTrue(report.truncated);
        // A second report counts nothing, because the message was already reported once.
        assertEquals(0, sys.buildReport(fd).criticalCount);

        Http component = new Http();
        HttpLogListener listener = new HttpLogListener(55000, 64);
        component.addHttpEventListener(listener);
        HttpClient engine = new HttpClient(component, component);
        engine.setFileName(null);
        engine.doGet("http://127.0.0.1:" + http.getAddress().getPort() + "/hdds/HddsrasPrepare");
        assertEquals(200, listener.getStatusCode());
        assertTrue(new String(engine.getResponseBody()).toUpperCase().indexOf("HDDSRASRETRIEVE") >= 0);
        // The 404 may surface as an exception or only as a status. In either case the listener
        // must have seen 404.
        try {
            engine.doGet("http://127.0.0.1:" + http.getAddress().getPort() + "/hdds/HddsrasRetrieve");
        } catch (Exception notReady) {
            assertTrue(notReady.toString(), notReady.getMessage().indexOf("404") >= 0);
        }
        assertEquals(404, listener.getStatusCode()); // not ready yet: the job retries
    }
}
