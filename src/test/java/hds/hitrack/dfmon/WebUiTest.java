package hds.hitrack.dfmon;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web UI as a browser uses it: the monitor runs idle in its own process in a temp folder (as
 * app/dfmon starts it), with its web service on a free port of 127.0.0.1 and the shipped
 * app/Documents as document root. The tests speak HTTP to it.
 */
public class WebUiTest {
    /**
     * State shared by all tests: one monitor process, its temp folder and its port serve every
     * test method, so any change a test makes to users, config or devices is seen by the tests
     * that run after it.
     */
    static File dir;
    static Process monitor;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        dir = MonitorRunTest.folder();
        port = MonitorRunTest.freePort();
        Files.write(new File(dir, "HitDFmon.config").toPath(), ("HTMLservicePort = " + port
                + "\nHTMLserviceIP = 127.0.0.1\nHTMLdocRoot = " + new File("app/Documents").getAbsolutePath()
                + "\nMailUser_Destination = 127.0.0.1\nMailUser_UserList = ops@example.test"
                + "\nMailUser_LocalIface = -any-\n").getBytes());
        // One software device is imported before the monitor starts, so it is already in the
        // summary without any web request.
        Files.write(new File(dir, "sw.csv").toPath(), "F_csv,L,,S,127.0.0.1,,,software\n".getBytes());
        // The import runs as a separate process and must exit with 0 before the monitor process
        // takes the folder.
        assertEquals(0, MonitorRunTest.run(dir, "import", "sw.csv"));
        monitor = MonitorRunTest.start(dir, HitDFmon.class.getName(), "idle");
        // Polls for up to 30 s until the port accepts a connection; on timeout the failure message
        // carries the monitor's log.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                assertTrue("web service did not start:\n" + MonitorRunTest.log(dir), System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // The wait is bounded so a monitor that ignores the signal cannot hang the build.
        monitor.destroy();
        monitor.waitFor(10, TimeUnit.SECONDS);
    }

    /** Sends a raw request; returns the whole reply (headers and body) once the server closes. */
    static String raw(String request) throws Exception {
        // Each request gets a fresh connection; the 15 s read timeout bounds a server that never
        // closes.
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(15000);
            OutputStream out = s.getOutputStream();
            // ISO-8859-1 maps each char to one byte, so Content-Length computed from form.length()
            // in post matches the bytes sent for these ASCII forms.
            out.write(request.getBytes("ISO-8859-1"));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The loop ends only when the server closes the connection, because no Content-Length
            // is parsed.
            for (int n; (n = in.read(buf)) > 0; )
                reply.write(buf, 0, n);
            // Decoding as ISO-8859-1 keeps binary bodies byte for byte, so a GIF reply can still
            // be searched for "GIF89a".
            return reply.toString("ISO-8859-1");
        }
    }

    static String get(String path, String cookie) throws Exception {
        return raw("GET /" + path + " HTTP/1.1\r\nHost: localhost\r\n"
                + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n");
    }

    static String post(String path, String cookie, String form) throws Exception {
        return raw("POST /" + path + " HTTP/1.1\r\nHost: localhost\r\n"
                + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length()
                + "\r\n\r\n" + form);
    }

    /**
     * Fails the test, showing the whole text, when the regex is absent; otherwise returns its
     * first group.
     */
    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex + " in\n" + text, m.find());
        return m.group(1);
    }

    static String logon(String user, String password) throws Exception {
        String reply = post("CGI-LOGON", null, "SecretId=" + user + "&pword=" + password);
        assertTrue(reply, reply.contains("<FRAME NAME=\"headFrame\" SRC=\"CGI-MENUHEAD\""));
        // The session cookie value is 32 uppercase hex digits; it is returned as
        // "Maryland=<value>", ready for a Cookie header.
        return "Maryland=" + find("Set-Cookie: Maryland=([0-9A-F]{32})\r\n", reply);
    }

    /**
     * Each configuration form carries a fresh check value that a post must echo, and a value is
     * accepted only once.
     */
    static String checkValue(String form, String cookie) throws Exception {
        return find("name=\"cfg_CheckValue\" value=\"([0-9A-F]+)\"", get(form, cookie));
    }

    @Test(timeout = 60000)
    public void logonMenuAndLogout() throws Exception {
        // without a session every page is the logon form; it lists the user ids, the default one selected
        String page = get("CGI-SUMMARY", null);
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK\r\n") && page.contains("Content-Type: text/html\r\n")
                && page.contains("<form name=\"Logon\"") && page.contains("name=\"pword\"")
                && page.contains("<option value=\"Administrator\" selected >") && page.contains("<option value=\"Monitor\">"));
        assertTrue(post("CGI-LOGON", null, "SecretId=Administrator&pword=wrong").contains("<h2>Logon Rejected</h2>"));
        assertTrue(post("CGI-LOGON", null, "SecretId=Nobody&pword=x").contains("<h2>Logon Rejected</h2>"));

        String cookie = logon("Administrator", "PASSWORD_PLACEHOLDER");
        page = get("CGI-MENUHEAD", cookie);
        assertTrue(page, page.contains("User: Administrator") && page.contains("href=\"CGI-USERMANAGE\"")
                && page.contains("href=\"baseCfg.jlml\"") && page.contains("javascript:top.addNewDevice()"));
        page = get("CGI-ABOUT", cookie);
        assertTrue(page, page.contains("<th>Monitor Started</th>") && page.contains("top.nics [x++] = \"-any-\";"));
        assertTrue(get("CGI-SUMMARY", cookie).contains("<title>Device Summary List"));
        page = get("CGI-SESSIONS", cookie);
        assertTrue(page, page.contains("<td>Administrator</td>") && page.contains("<td>User Display</td>"));

        // the monitor user sees fewer links; logging off ends the session and expires the cookie
        String monitorCookie = logon("Monitor", "PASSWORD_PLACEHOLDER");
        page = get("CGI-MENUHEAD", monitorCookie);
        assertTrue(page, page.contains("CGI-SUMMARY") && !page.contains("CGI-USERMANAGE") && !page.contains("baseCfg"));
        page = get("CGI-LOGON", monitorCookie);
        // A GET of CGI-LOGON with a live session logs it off and sends the cookie back with an
        // expiry in the past.
        assertTrue(page, page.contains("Set-Cookie: Maryland=DELETE; expires=Mon, 01-Jan-01"));
        assertTrue(get("CGI-SUMMARY", monitorCookie).contains("<form name=\"Logon\""));
        // Logging one user off leaves the other user's session intact.
        assertTrue(get("CGI-SUMMARY", cookie).contains("<title>Device Summary List"));
    }

    @Test(timeout = 60000)
    public void staticFilesAndTemplates() throws Exception {
        // the style sheet and logo are served without logon, other files need one
        String css = get("dfStyle.css", null);
        assertTrue(css, css.startsWith("HTTP/1.1 200 OK") && css.contains("Content-Type: text/css\r\n")
                && css.contains(".badStatus"));
        String modified = find("Last-Modified: ([^\r]+)\r\n", css);
        // Sending back the same Last-Modified value must yield 304; this request has no Host
        // header.
        assertTrue(raw("GET /dfStyle.css HTTP/1.1\r\nIf-Modified-Since: " + modified + "\r\n\r\n")
                .startsWith("HTTP/1.1 304 Not Modified"));
        assertTrue(get("hdslogo.gif", null).contains("Content-Type: image/gif\r\n"));
        // Without a session the script file is answered with the logon form, hence the password
        // field.
        assertTrue(get("HitMonClient.js", null).contains("name=\"pword\""));

        String cookie = logon("Administrator", "PASSWORD_PLACEHOLDER");
        String js = get("HitMonClient.js", cookie);
        assertTrue(js.contains("Content-Type: text/javascript") && js.contains("function Device(")
                && js.contains("function passwordCheck(") && js.contains("function checkWeight("));
        assertTrue(get("tick.gif", cookie).contains("GIF89a"));
        assertTrue(get("nosuch.gif", cookie).startsWith("HTTP/1.1 404 Not Found"));
        // A path leaving the document root is answered 404.
        assertTrue(get("../HitDFmon.config", cookie).startsWith("HTTP/1.1 404 Not Found"));
        // a .jlml template is expanded: <JLselect config> fills #cfg.*# values, <JLtimezone> the zone list
        String form = get("baseCfg.jlml", cookie);
        assertTrue(form, form.contains("Cache-Control: no-cache") && form.contains("name=\"cfg_DailyCall\"")
                && form.contains("default: 06:30") && !form.contains("JLselect") && !form.contains("#cfg."));
        assertTrue(get("timezone.jlml", cookie).contains("<option value=\"Europe/Paris\""));
        assertTrue(get("localTcp.jlml", cookie).contains("name=\"cfg_defaultiface\" value=\"-any-"));
    }

    @Test(timeout = 60000)
    public void devicesAddModifyDelete() throws Exception {
        String cookie = logon("Administrator", "PASSWORD_PLACEHOLDER");
        String device = "reference=0&type=bd&name=SwitchA&location=Lab&siteId=SITE1&serial=SN1&ip1=127.0.0.1"
                + "&nic1=-any-&ip2=&nic2=-any-&securityId=public&cerid=Yes&enabled=true&trace=false&submit=Add";
        assertTrue(post("CGI-ADD", cookie, device).contains("URL=CGI-SUMMARY"));
        String summary = get("CGI-SUMMARY", cookie);
        // The pattern is anchored on name, location, protocol, family and serial, so it picks this
        // device's row and not the imported one.
        String ref = find("CGI-SHOWDEVICE\\?REF=(\\d+)\">\\d+</a><input type=\"checkBox\" name=\"item\\d+\"></input></td>"
                + "<td>SwitchA</td><td>Lab</td><td>SNMP</td><td>Brocade</td><td>SN1</td>", summary);
        assertTrue(summary, summary.contains("CGI-BROCADEDISPLAY?REF=" + ref));
        // An unknown device type is refused with a form error instead of being added.
        assertTrue(post("CGI-ADD", cookie, device.replace("type=bd", "type=xx")).contains("<h2>Form Error</h2>"));

        // the modify page is the script form of HitMonClient.js, filled from the device
        String page = get("CGI-SHOWDEVICE?REF=" + ref, cookie);
        assertTrue(page, page.contains("top.currentDevice= new top.Device( 'SwitchA','Lab','SITE1' );")
                && page.contains("top.currentDevice.setType(\"bd\");") && page.contains("top.currentDevice.cerid='Yes';")
                && page.contains("top.currentDevice.display();"));
        assertTrue(get("CGI-BROCADEDISPLAY?REF=" + ref, cookie).contains("<h2>Brocade Device Display"));

        String modify = device.replace("reference=0", "reference=" + ref).replace("SwitchA", "SwitchB")
                .replace("127.0.0.1", "127.0.0.2").replace("cerid=Yes", "cerid=No").replace("enabled=true", "enabled=false");
        assertTrue(post("CGI-DELMOD", cookie, modify).contains("URL=CGI-SUMMARY"));
        page = get("CGI-SHOWDEVICE?REF=" + ref, cookie);
        assertTrue(page, page.contains("new top.Device( 'SwitchB','Lab','SITE1' )") && page.contains("ip1=\"127.0.0.2\"")
                && page.contains("cerid='No'") && page.contains("enabled=false"));
        summary = get("CGI-SUMMARY", cookie);
        assertTrue(summary, summary.contains("<caption><strong>Not Monitored</strong></caption>")
                && summary.contains("<td>SwitchB</td>"));

        // a user without the device right can neither delete by group command nor through the form
        String monitorCookie = logon("Monitor", "PASSWORD_PLACEHOLDER");
        // This reply is not checked; the admin summary below shows the device survived.
        post("CGI-SUMMARY", monitorCookie, "current=1&groupCmd=delete&item" + ref + "=on&submit=Refresh");
        assertTrue(post("CGI-DELMOD", monitorCookie, modify + "&submit=Delete").contains("<h2>Not Allowed</h2>"));
        assertTrue(get("CGI-SUMMARY", cookie).contains("<td>SwitchB</td>"));

        assertTrue(post("CGI-DELMOD", cookie, modify.replace("submit=Add", "submit=Delete")).contains("URL=CGI-SUMMARY"));
        assertFalse(get("CGI-SUMMARY", cookie).contains("SwitchB"));
        // Once the device is deleted its reference no longer resolves, so a modify is a form
        // error.
        assertTrue(post("CGI-DELMOD", cookie, modify).contains("<h2>Form Error</h2>"));

        // the group commands of the summary page
        post("CGI-ADD", cookie, device.replace("SwitchA", "SwitchC"));
        ref = find("REF=(\\d+)\">\\d+</a><input type=\"checkBox\" name=\"item\\d+\"></input></td><td>SwitchC<",
                get("CGI-SUMMARY", cookie));
        post("CGI-SUMMARY", cookie, "current=1&groupCmd=noMonitor&item" + ref + "=on&submit=Refresh");
        assertTrue(get("CGI-SHOWDEVICE?REF=" + ref, cookie).contains("enabled=false"));
        summary = post("CGI-SUMMARY", cookie, "current=1&groupCmd=delete&item" + ref + "=on&submit=Refresh");
        assertFalse(summary, summary.contains("SwitchC"));
    }

    @Test(timeout = 60000)
    public void everyDeviceFamilyAddedWithItsDisplayPage() throws Exception {
        String cookie = logon("Administrator", "PASSWORD_PLACEHOLDER");
        String[] types = { "df", "hcap", "enas", "hpnp", "hdds", "a500", "bd", "cisco", "fc9k", "mcd", "na", "ql", "walk", "gensw" };
        for (int i = 0; i < types.length; i++)
            post("CGI-ADD", cookie, "reference=0&type=" + types[i] + "&name=F_" + types[i] + "&location=L&siteId=S&ip1=127.0.0.1&ip2=&submit=Add");
        String summary = get("CGI-SUMMARY", cookie);
        for (int i = 0; i < types.length; i++)
            assertTrue(types[i], summary.contains("<td>F_" + types[i] + "</td><td>L</td>"));
        // software update devices (added and imported) link to their detail page; a NAS keeps its own serial
        assertEquals(summary, 3, summary.split("CGI-DEVSOFTDETAIL\\?REF=").length);
        // (?s) lets .* cross lines; the lazy .*? ties the TMP serial to the F_enas row.
        assertTrue(summary, summary.matches("(?s).*<td>F_enas</td>.*?<td>TMP\\d+</td>.*"));
        Matcher m = Pattern.compile("href=\"(CGI-[A-Z0-9]+DISPLAY\\?REF=\\d+|CGI-(C2NAS|DEVSOFTDETAIL)\\?REF=\\d+)\"").matcher(summary);
        int pages = 0;
        for (; m.find(); pages++) {
            String page = get(m.group(1), cookie);
            assertTrue(m.group(1) + page, page.startsWith("HTTP/1.1 200 OK") && page.contains("<h2>"));
        }
        // Not every family has a display or detail link, so only a lower bound on the pages
        // fetched is checked.
        assertTrue(summary, pages >= 10);
        // The F_ prefix also matches the device imported in start(), so afterwards no F_ row is
        // left at all.
        for (m = Pattern.compile("REF=(\\d+)\">\\d+</a><input type=\"checkBox\" name=\"item\\d+\"></input></td><td>F_").matcher(summary); m.find(); )
            post("CGI-DELMOD", cookie, "reference=" + m.group(1) + "&submit=Delete");
        assertFalse(get("CGI-SUMMARY", cookie).contains("<td>F_"));
    }

    @Test(timeout = 60000)
    public void configPagesRewriteTheConfigFile() throws Exception {
        String cookie = logon("Administrator", "PASSWORD_PLACEHOLDER");
        String check = checkValue("baseCfg.jlml", cookie);
        String page = post("CGI-BASECFG", cookie, "pageName=baseCfg&cfg_CheckValue=" + check
                + "&cfg_KeepLogFiles=21&file_KeepLogFiles=1&cfg_DailyCall=07%3A15&file_DailyCall=1&cfg_SiteId=&file_SiteId=1");
        assertTrue(page, page.contains("value=\"07:15\"") && page.contains("name=\"cfg_KeepLogFiles\" value=\"21\""));
        String config = MonitorRunTest.read(dir, "HitDFmon.config");
        // The daily call is stored in minutes: 07:15 gives 7 × 60 + 15 = 435.
        assertTrue(config, config.contains("KeepLogFiles = 21") && config.contains("DailyCall = 435"));
        // a form is taken once: sent again it changes nothing
        page = post("CGI-BASECFG", cookie, "pageName=baseCfg&cfg_CheckValue=" + check + "&cfg_KeepLogFiles=30&file_KeepLogFiles=1");
        assertTrue(page, page.contains("<h2>Configuration Not Changed</h2>"));
        assertTrue(MonitorRunTest.read(dir, "HitDFmon.config").contains("KeepLogFiles = 21"));

        // a transport agent is created on the agents page and shown with its detail form
        page = post("CGI-BASECFG", cookie, "pageName=configDta&cfg_CheckValue=" + checkValue("configDta.jlml", cookie)
                + "&CHA-SELECT=x&submit=Create&chaNewType=ftp");
        assertTrue(page, page.contains("name=\"chaindex\" value=\"1\" checked") && page.contains("name=\"cfg_ftphost\""));
        // its detail is set; a post without a submit button name or with an empty reorder index is no failure
        page = post("CGI-BASECFG", cookie, "pageName=configDta&cfg_CheckValue=" + checkValue("configDta.jlml", cookie)
                + "&chareorder=&chaindex=1&cfg_ftphost=127.0.0.1&cfg_ftpport=2121&cfg_ftppass1=pw&cfg_ftppass2=pw&cfg_chaenabled=on");
        assertTrue(page, page.contains("name=\"cfg_ftphost\" value=\"127.0.0.1\"") && page.contains("<td>yes</td>"));

        // time zone: a plain GET keeps the setting, a POST sets it
        assertTrue(get("CGI-TIMEZONE", cookie).contains("name=\"cfg_TimeZoneName\""));
        // The config file must still lack the key after a GET.
        assertFalse(MonitorRunTest.read(dir, "HitDFmon.config").contains("TimeZoneName = "));
        page = post("CGI-TIMEZONE", cookie, "cfg_TimeZoneName=Europe%2FParis&cfg_tzdefault=no");
        assertTrue(page, page.contains("<option value=\"Europe/Paris\" selected >"));
        assertTrue(MonitorRunTest.read(dir, "HitDFmon.config").contains("TimeZoneName = Europe/Paris"));
        // choosing the default again takes the running monitor back to the zone it started with
        page = post("CGI-TIMEZONE", cookie, "cfg_tzdefault=yes");
        // The expected zone is this test JVM's default, so the check assumes the monitor process
        // started with the same default zone.
        assertTrue(page, page.contains("<option value=\"" + java.util.TimeZone.getDefault().getID() + "\" selected >"));

        // debug page: the checked sections become the debug flags
        page = post("CGI-DEBUG", cookie, "PROCESS=PROCESS&SNMP=on");
        assertTrue(page, page.contains("name=\"SNMP\" onChange=\"top.localWeight(this,weights,names)\" checked>"));
        assertTrue(MonitorRunTest.read(dir, "HitDFmon.config").contains("DebugFlags = 64"));
        // Posting with no section checked clears the SNMP flag again for the tests that share this
        // monitor.
        post("CGI-DEBUG", cookie, "PROCESS=PROCESS");
    }

    @Test(timeout = 60000)
    public void userManagementAndAccessRights() throws Exception {
        String cookie = logon("Administrator", "PASSWORD_PLACEHOLDER");
        // a new security object (SNMP community) is added and offered in the device form
        post("CGI-USERMANAGE", cookie, "typelist=1");
        String page = post("CGI-USERMANAGE", cookie, "typelist=1&newUser=ro2");
        assertTrue(page, page.contains("Detail for SNMP Community 'ro2'") && page.contains("name=\"delete_LRLO2\""));
        assertTrue(get("CGI-SUMMARY", cookie).contains("top.secid [x++] = \"ro2\";"));
        post("CGI-USERMANAGE", cookie, "typelist=1&delete_LRLO2=delete");
        assertFalse(get("CGI-SUMMARY", cookie).contains("\"ro2\""));

        // a user's password is changed on the detail form (both boxes must agree)
        post("CGI-USERMANAGE", cookie, "typelist=2&detail=Monitor");
        page = post("CGI-USERMANAGE", cookie, "typelist=2&detail=Monitor&Password=secret9&Password_confirm=other");
        assertTrue(page, page.contains("<h2>Passwords Do Not Match</h2>"));
        post("CGI-USERMANAGE", cookie, "typelist=2&detail=Monitor&Password=secret9&Password_confirm=secret9");
        String monitorCookie = logon("Monitor", "secret9");

        // pages beyond the user's rights are refused and end the session
        page = get("CGI-USERMANAGE", monitorCookie);
        assertTrue(page, page.contains("<h2>Not Allowed</h2>") && !page.contains("Detail for"));
        assertTrue(get("CGI-SUMMARY", monitorCookie).contains("<form name=\"Logon\""));
        monitorCookie = logon("Monitor", "secret9");
        assertTrue(post("CGI-BASECFG", monitorCookie, "pageName=baseCfg").contains("<h2>Not Allowed</h2>"));
        monitorCookie = logon("Monitor", "secret9");
        assertTrue(post("CGI-TIMEZONE", monitorCookie, "cfg_TimeZoneName=UTC&cfg_tzdefault=no").contains("<h2>Not Allowed</h2>"));
        assertTrue(MonitorRunTest.read(dir, "HitDFmon.config").indexOf("TimeZoneName = UTC") < 0);
        // transport control needs the control right, which the monitor user (display only) lacks
        monitorCookie = logon("Monitor", "secret9");
        assertTrue(post("CGI-CALLHOMEHISTORY", monitorCookie, "cmd=Stop+Transport+Activity").contains("<h2>Not Allowed</h2>"));
        page = post("CGI-CALLHOMEHISTORY", cookie, "cmd=Stop+Transport+Activity");
        assertTrue(page, page.contains("value=\"Start Transport Activity\""));
        // Transport activity is started again so later tests find it running.
        post("CGI-CALLHOMEHISTORY", cookie, "cmd=Start+Transport+Activity");
        // The Monitor password is restored because other tests log on with it against the same
        // monitor.
        post("CGI-USERMANAGE", cookie, "typelist=2&detail=Monitor&Password=PASSWORD_PLACEHOLDER"
                + "&Password_confirm=PASSWORD_PLACEHOLDER");
    }

    /** An SSL object made on the users page and named on the TCP/IP page serves the UI over HTTPS. */
    @Test(timeout = 90000)
    public void httpsWithTheConfiguredCertificate() throws Exception {
        // A separate folder keeps the second monitor's config apart from the shared one.
        File ssl = MonitorRunTest.folder();
        File jks = new File(ssl, "web.jks");
        // The store and the key use one password, and the SSL object below is given that same
        // password for both fields.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "web",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", jks.getPath(), "-storetype", "JKS",
                "-storepass", "storepw1", "-keypass", "storepw1").redirectErrorStream(true).start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && jks.exists());
        String cookie = logon("Administrator", "PASSWORD_PLACEHOLDER");
        post("CGI-USERMANAGE", cookie, "typelist=7");
        post("CGI-USERMANAGE", cookie, "typelist=7&newUser=webcert");
        // Both the store password and the certificate password must be entered twice and agree.
        String page = post("CGI-USERMANAGE", cookie, "typelist=7&Certificate+Store=" + jks.getPath()
                + "&Store+Password=storepw1&Store+Password_confirm=storepw1&Certificate+Password=storepw1&Certificate+Password_confirm=storepw1");
        assertTrue(page, page.contains("name=\"Certificate Store\" value=\"" + jks.getPath()));
        post("CGI-BASECFG", cookie, "pageName=localTcp&cfg_CheckValue=" + checkValue("localTcp.jlml", cookie)
                + "&cfg_HTTPsCertName=webcert&file_HTTPsCertName=1");
        String config = MonitorRunTest.read(dir, "HitDFmon.config");
        assertTrue(config, config.contains("HTTPsCertName = webcert"));

        // a second monitor with this config and security store
        int sslPort = MonitorRunTest.freePort();
        // The appended port line has to win over the copied one, or both monitors would try to
        // bind the same port.
        Files.write(new File(ssl, "HitDFmon.config").toPath(), (config + "HTMLservicePort = " + sslPort + "\n").getBytes());
        // The object file is copied so the second monitor knows the webcert SSL object named in
        // the config.
        Files.copy(new File(dir, "object.dat28").toPath(), new File(ssl, "object.dat28").toPath());
        Process second = MonitorRunTest.start(ssl, HitDFmon.class.getName(), "idle");
        try {
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(null, new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager() {
                public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) { }
                public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) { }
                public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
            } }, null);
            String reply = null;
            // Retries for up to 100 × 200 ms while the second monitor starts; a refused connection
            // is an IOException and is retried.
            for (int i = 0; reply == null; i++) {
                try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", sslPort)) {
                    s.setSoTimeout(15000);
                    s.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
                    reply = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
                    // Checks that the server presented the certificate generated above.
                    assertEquals("CN=localhost", s.getSession().getPeerPrincipal().getName());
                } catch (java.io.IOException e) {
                    assertTrue(e.toString(), i < 100);
                    Thread.sleep(200);
                }
            }
            assertTrue(reply, reply.contains("<form name=\"Logon\""));
        } finally {
            // The second monitor is stopped even when an assertion fails.
            second.destroy();
            second.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test(timeout = 60000)
    public void pagesTestMailAndFaultyRequests() throws Exception {
        String cookie = logon("Administrator", "PASSWORD_PLACEHOLDER");
        // the transport history is read with the XML component, whose licence check refuses (logged)
        Files.write(new File(dir, "ftpDir/logFile").toPath(), "<ACTION date=\"2026/01/01\"><Code>OK</Code></ACTION>\n".getBytes());
        assertTrue(get("CGI-CALLHOMEHISTORY", cookie).contains("<h2>Transport Activity Display</h2>"));
        // The refusal is logged a little after the page is sent, so the log is polled for up to 50
        // × 100 ms.
        for (int i = 0; i < 50 && !MonitorRunTest.log(dir).contains("No valid runtime license found for teltetix.Xmlp"); i++)
            Thread.sleep(100);
        assertTrue(MonitorRunTest.log(dir).contains(" 00605 TelteTix Exception: teltetix.TelteTixException: No valid runtime license found for teltetix.Xmlp."));
        assertTrue(get("CGI-SHOWLAYOUTS", cookie).contains("<h2>Report File Record Formats</h2>"));
        assertTrue(get("CGI-DEBUG", cookie).contains("<h3>Debug / Trace Settings</h3>"));

        // the test mail goes through the mail component, whose licence check refuses
        post("CGI-ADD", cookie, "reference=0&type=cisco&name=MailDev&location=L&siteId=S&serial=1&ip1=127.0.0.1&ip2=&submit=Add");
        String ref = find("REF=(\\d+)\">\\d+</a><input type=\"checkBox\" name=\"item\\d+\"></input></td><td>MailDev<",
                get("CGI-SUMMARY", cookie));
        String page = get("CGI-TESTEMAIL?REF=" + ref, cookie);
        assertTrue(page, page.contains("<p>FAILED TO SEND HTML EMAIL: No valid runtime license found for teltetix.Htmlmailer.</p>"));
        post("CGI-DELMOD", cookie, "reference=" + ref + "&submit=Delete");

        // a page that fails, a bad request line or a bare header end only their own request
        for (int i = 0; i < 4; i++)
            assertFalse(get("CGI-SHOWDEVICE", cookie).contains("200 OK"));
        // A bad request line gets no reply at all, just a closed connection.
        assertEquals("", raw("BAD\r\nMore: x\r\n\r\n"));
        // "Cookie:" without a space and an empty header value must both still be parsed.
        page = raw("GET /CGI-SUMMARY HTTP/1.1\r\nCookie:" + cookie + "\r\nX-Empty:\r\n\r\n");
        assertTrue(page, page.contains("<title>Device Summary List"));
    }
}
