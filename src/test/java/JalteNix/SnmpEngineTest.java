package JalteNix;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine Snmpmgr holds (Snmpmgr itself is refused by the licence check), set up with the
 * defaults of Snmpmgr's constructor and used as the monitor uses it, against snmpd on 127.0.0.1.
 */
public class SnmpEngineTest implements SnmpListener {
    /**
     * One agent is shared by every test; it starts before the first test and stops after the last.
     */
    static SnmpdAgent agent;
    /**
     * Trap callbacks arrive while the test thread polls, so a synchronized Vector collects one
     * string per callback, matched by exact text.
     */
    Vector events = new Vector();
    /**
     * Only firePacketTrace sets this, and only for direction 2.
     */
    byte[] lastSent;

    @BeforeClass
    public static void start() throws Exception {
        agent = new SnmpdAgent();
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.stop();
    }

    /** The engine as Snmpmgr's constructor sets it up (for tests that begin behind its licence check). */
    public static SnmpEngine asSnmpmgrMakesIt(SnmpEngine e) throws BerException {
        // initializing stays true for every setter below and is cleared only after the last one;
        // keep new setters between the two.
        e.initializing = true;
        e.setDesktopEdition(pelmelor.ProductInfo.getEditionCode() == (byte) 74);
        e.setAuthenticationPassword("");
        e.setCommunity("public");
        e.setEncryptionPassword("");
        e.setLocalEngineId(new byte[] {});
        e.setLocalPort(0);
        e.setRemoteEngineBoots(0);
        e.setRemoteEngineId(new byte[] {});
        e.setRemoteEngineTime(0);
        e.setRemoteHost("");
        e.setRemotePort(161);
        e.setSNMPVersion(2);
        e.setTimeout(60);
        e.setUser("");
        e.initializing = false;
        return e;
    }

    /** As Snmpmgr's constructor, then as SnmpDevicePoll sets it up. */
    SnmpEngine engine(int version) throws BerException {
        // The test instance fills both constructor arguments, so its fire methods record what the
        // engine reports.
        SnmpEngine e = asSnmpmgrMakesIt(new SnmpEngine(this, this));
        e.setLocalHost("127.0.0.1");
        e.setRemoteHost("127.0.0.1");
        e.setRemotePort(agent.port);
        // Timeouts are in seconds: noAnswerTimesOut sets 1 and expects at least 900 ms. Five stays
        // well inside the 20 s test limit.
        e.setTimeout(5);
        e.setSNMPVersion(version);
        // Activated last, after every setting is in place.
        e.setActive(true);
        return e;
    }

    static String text(SnmpEngine e, int i) throws BerException {
        // Decodes the value bytes with the platform default charset.
        return new String(e.getObjValue(i));
    }

    @Test(timeout = 20000)
    public void getSeveralObjectsV1AndV2c() throws Exception {
        for (int version = 1; version <= 2; version++) {
            SnmpEngine e = engine(version);
            // The count comes before the ids, and ids are indexed from 1 to the count.
            e.setObjCount(4);
            e.setObjId(1, "1.3.6.1.2.1.1.6.0");
            e.setObjId(2, "1.3.6.1.2.1.1.2.0");
            e.setObjId(3, "1.3.6.1.2.1.1.7.0");
            e.setObjId(4, "1.3.6.1.2.1.1.3.0");
            e.sendGetRequest();
            assertEquals(0, e.getErrorStatus());
            assertEquals(4, e.getObjCount());
            assertEquals("1.3.6.1.2.1.1.6.0", e.getObjId(1));
            assertEquals("Lab 7", text(e, 1));
            // An object of type 6 comes back as dotted text, checked below.
            assertEquals(6, e.getObjType(2));
            assertTrue(text(e, 2).startsWith("1.3.6.1.4.1.8072."));
            assertEquals("72", text(e, 3));
            assertEquals(67, e.getObjType(4));
            assertTrue(Long.parseLong(text(e, 4)) >= 0);
            e.setActive(false);
        }
    }

    @Test(timeout = 20000)
    public void getNextWalksTheSystemGroup() throws Exception {
        SnmpEngine e = engine(2);
        Vector names = new Vector();
        String oid = "1.3.6.1.2.1.1";
        // Each round asks for the successor of the last OID returned.
        while (true) {
            e.setObjCount(1);
            e.setObjId(1, oid);
            e.sendGetNextRequest();
            oid = e.getObjId(1);
            // The trailing dot in the prefix keeps a sibling such as 1.3.6.1.2.1.10 from counting
            // as part of the group.
            if (!oid.startsWith("1.3.6.1.2.1.1.")) {
                break;
            }
            names.addElement(oid);
            if (oid.equals("1.3.6.1.2.1.1.4.0")) {
                assertEquals("ops@localhost", text(e, 1));
            }
        }
        assertEquals("1.3.6.1.2.1.1.1.0", names.elementAt(0));
        assertTrue(names.contains("1.3.6.1.2.1.1.7.0"));
        // names holds every answer except the final one that left the subtree, hence the +1.
        assertEquals(names.size() + 1, events.size()); // one response event per request
        e.setActive(false);
    }

    @Test(timeout = 20000)
    public void errorsTheMonitorReads() throws Exception {
        // v1: unknown OID gives noSuchName and no exception
        SnmpEngine e = engine(1);
        e.setObjCount(1);
        e.setObjId(1, "1.3.6.1.2.1.1.99.0");
        e.sendGetRequest();
        // In v1 a missing object fails the whole request; index 1 is the first varbind.
        assertEquals(2, e.getErrorStatus());
        assertEquals("noSuchName", e.getErrorDescription());
        assertEquals(1, e.getErrorIndex());
        e.setActive(false);
        // v2c: the exception value comes back in the varbind
        e = engine(2);
        e.setObjCount(1);
        e.setObjId(1, "1.3.6.1.2.1.1.99.0");
        e.sendGetRequest();
        // In v2c the request succeeds and the error lives in the varbind's type and value.
        assertEquals(0, e.getErrorStatus());
        assertEquals(128, e.getObjType(1));
        assertEquals("Error: noSuchObject", text(e, 1));
        // end of a walk
        e.setObjId(1, "1.3.6.1.6.3.99");
        e.sendGetNextRequest();
        assertEquals(130, e.getObjType(1));
        e.setActive(false);
    }

    @Test(timeout = 20000)
    public void noAnswerTimesOut() throws Exception {
        SnmpEngine e = engine(2);
        e.setTimeout(1);
        e.setCommunity("wrong"); // snmpd drops requests with an unknown community
        e.setObjCount(1);
        e.setObjId(1, "1.3.6.1.2.1.1.6.0");
        long t = System.currentTimeMillis();
        try {
            e.sendGetRequest();
            fail();
        } catch (BerException x) {
            assertEquals("Timeout.", x.getMessage());
            assertEquals(201, x.code);
        }
        // One second of timeout, minus 100 ms of timer slack.
        assertTrue(System.currentTimeMillis() - t >= 900);
        // interrupt() from another thread ends the wait
        final SnmpEngine busy = e;
        // Ten seconds, so only the interrupt at 300 ms can end the wait with "Interrupted."
        e.setTimeout(10);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                    busy.interrupt();
                } catch (Exception x) {
                }
            }
        }.start();
        try {
            e.sendGetRequest();
            fail();
        } catch (BerException x) {
            assertEquals("Interrupted.", x.getMessage());
        }
        // Request state is set again in full to show that nothing left from the interrupted
        // request blocks this one.
        e.setObjCount(1);
        e.setObjId(1, "1.3.6.1.2.1.1.6.0");
        e.setCommunity("public");
        e.setTimeout(5);
        e.sendGetRequest(); // the engine is usable again
        assertEquals("Lab 7", text(e, 1));
        e.setActive(false);
    }

    @Test(timeout = 20000)
    public void trapArrivesAsEvent() throws Exception {
        SnmpEngine e = engine(2);
        e.setActive(false);
        int trapPort = SnmpdAgent.freePort();
        e.setLocalPort(trapPort);
        e.setActive(true);
        // Needs snmptrap on the PATH; the uptime 1234 comes back as timeStamp in the event string.
        Process p = new ProcessBuilder("snmptrap", "-v", "2c", "-c", "public", "127.0.0.1:" + trapPort, "1234", "1.3.6.1.6.3.1.1.5.3").start();
        assertEquals(0, p.waitFor());
        // Polls at most 50 × 100 ms = 5 s.
        for (int i = 0; i < 50 && !events.contains("trap 1.3.6.1.6.3.1.1.5.3 1234 public"); i++) {
            Thread.sleep(100);
        }
        assertTrue(events.toString(), events.contains("trap 1.3.6.1.6.3.1.1.5.3 1234 public"));
        // a cut-off datagram is reported as a bad packet
        java.net.DatagramSocket s = new java.net.DatagramSocket();
        // Must produce a badPacket event with the exact code and text asserted below.
        s.send(new java.net.DatagramPacket(new byte[] { 48, 20, 2, 1, 1 }, 5, java.net.InetAddress.getByName("127.0.0.1"), trapPort));
        s.close();
        for (int i = 0; i < 50 && !events.toString().contains("badPacket"); i++) {
            Thread.sleep(100);
        }
        assertTrue(events.toString(), events.contains("badPacket 317 MaxPacketSize (8192) might be too small."));
        e.setActive(false);
    }

    @Test(timeout = 20000)
    public void v1GenericTrapGetsStandardTrapOid() throws Exception {
        SnmpEngine e = engine(2);
        e.setActive(false);
        int trapPort = SnmpdAgent.freePort();
        e.setLocalPort(trapPort);
        e.setActive(true);
        // linkDown (generic 2) from an ordinary enterprise maps to snmpTraps.3 (RFC 3584)
        Process p = new ProcessBuilder("snmptrap", "-v", "1", "-c", "public", "127.0.0.1:" + trapPort, "1.3.6.1.4.1.8072", "127.0.0.1", "2", "0", "1234").start();
        assertEquals(0, p.waitFor());
        // Waits for any trap, so a wrong trap OID fails quickly and the message lists the events.
        for (int i = 0; i < 50 && !events.toString().contains("trap "); i++) {
            Thread.sleep(100);
        }
        assertTrue(events.toString(), events.contains("trap 1.3.6.1.6.3.1.1.5.3 1234 public"));
        e.setActive(false);
    }

    SnmpEngine v3(String user, int protocol, String password, String privacy) throws BerException {
        SnmpEngine e = engine(3);
        e.setUser(user);
        e.setAuthenticationProtocol(protocol);
        e.setAuthenticationPassword(password);
        e.setEncryptionPassword(privacy);
        // Discovery runs only after user and both passwords are set.
        e.discover();
        return e;
    }

    @Test(timeout = 30000)
    public void v3DiscoveryThenAuthenticatedGets() throws Exception {
        // Each row holds user, protocol number as text, authentication password and privacy
        // password; an empty privacy password means no encryption.
        String[][] users = { { "md5user", "1", "md5password", "" }, { "shauser", "2", "shapassword", "" }, { "md5user", "1", "md5password", "despassword" } };
        for (int i = 0; i < users.length; i++) {
            // Cleared each round so the discovery check sees only this user's events.
            events.removeAllElements();
            SnmpEngine e = v3(users[i][0], Integer.parseInt(users[i][1]), users[i][2], users[i][3]);
            assertTrue(e.getRemoteEngineId().length > 0);
            assertTrue(e.getRemoteEngineBoots() >= 1);
            assertTrue(e.getRemoteEngineTime() >= 0);
            assertTrue(events.toString(), events.contains("discovery " + e.getRemoteEngineId().length + " " + e.getRemoteEngineBoots() + " " + users[i][0] + " 1"));
            e.setObjCount(2);
            e.setObjId(1, "1.3.6.1.2.1.1.6.0");
            e.setObjId(2, "1.3.6.1.2.1.1.4.0");
            e.sendGetRequest();
            assertEquals("Lab 7", text(e, 1));
            assertEquals("ops@localhost", text(e, 2));
            // with a privacy password the scoped PDU goes out encrypted: the OID is not readable
            byte[] oid = { 6, 8, 43, 6, 1, 2, 1, 1, 6, 0 };
            // lastSent is the last outgoing packet traced; the plain OID bytes appear in it only
            // for rows without a privacy password.
            assertEquals(users[i][3].length() == 0, ByteBuilder.indexOf(lastSent, oid) >= 0);
            e.setActive(false);
        }
    }

    @Test(timeout = 30000)
    public void v3WrongPasswordIsReported() throws Exception {
        SnmpEngine e = engine(3);
        e.setUser("md5user");
        e.setAuthenticationProtocol(1);
        e.setAuthenticationPassword("not-the-password");
        // The failure may come from discover() or from the get; either way it must carry code 308.
        try {
            e.discover();
            e.setObjCount(1);
            e.setObjId(1, "1.3.6.1.2.1.1.6.0");
            e.sendGetRequest();
            fail();
        } catch (BerException x) {
            assertEquals(x.getMessage(), 308, x.code);
        }
        e.setActive(false);
    }

    /** As SnmpDevicePoll re-configures: deactivated, then at once re-activated on the same fixed local port. */
    @Test(timeout = 30000)
    public void localPortIsFreeAgainAfterDeactivation() throws Exception {
        SnmpEngine e = engine(2);
        e.setActive(false);
        // Asks the system for a free port, then closes the probe so the engine can bind that port.
        java.net.DatagramSocket probe = new java.net.DatagramSocket(0);
        e.setLocalPort(probe.getLocalPort());
        probe.close();
        // 500 rounds: each deactivation must release the port, or the next activation fails to
        // bind.
        for (int i = 0; i < 500; i++) {
            e.setActive(true);
            e.setActive(false);
        }
    }

    public void firePacketTrace(byte[] raw, int direction, String address, int port) {
        if (direction == 2) {
            lastSent = raw;
        }
    }

    public void fireDiscoveryResponse(byte[] engineId, int engineBoots, int engineTime, String user, int securityLevel, String address, int port) {
        events.addElement("discovery " + engineId.length + " " + engineBoots + " " + user + " " + securityLevel);
    }

    public void fireError(int errorCode, String description) {
        events.addElement("error " + errorCode + " " + description);
    }

    /**
     * accept is left untouched.
     */
    public void fireBadPacket(byte[] raw, String address, int port, int errorCode, String errorText, boolean[] accept) {
        events.addElement("badPacket " + errorCode + " " + errorText);
    }

    /**
     * Empty bodies leave any out-array arguments as the engine passed them.
     */
    public void fireInformRequest(int requestId, int version, String community, String user, int securityLevel, String address, int port, int[] errorIndex, int[] errorStatus, String errorStatusText) {
    }

    public void fireResponse(int requestId, int version, String community, String user, int securityLevel, String address, int port, int errorIndex, int errorStatus, String errorStatusText) {
        events.addElement("response " + errorStatus);
    }

    public void fireTrap(int requestId, int version, String community, String user, int securityLevel, String trapOid, int timeStamp, String address, int port) {
        events.addElement("trap " + trapOid + " " + timeStamp + " " + community);
    }

    public void fireDiscoveryRequest(byte[] engineId, int engineBoots, int engineTime, String user, int securityLevel, String address, int port, boolean[] processReport) {
    }

    public void fireReport(int requestId, int version, String community, String user, int securityLevel, String address, int port, int errorIndex, int errorStatus, String errorStatusText) {
        events.addElement("report " + errorStatus);
    }

    public void fireHashPassword(String user, int authenticationProtocol, String[] key) {
    }
}
