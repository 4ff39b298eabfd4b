package hds.hitrack.dfmon;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DfArrayStandIn;

/**
 * Disk-array polling (DFpoll) against the stand-in array of stubs/servers, started by the
 * program's poll controller; the protocol's error paths; the page decoders' rules.
 */
public class DfPollTest {
    static File dir;
    static DfArrayStandIn array, sense, bad, cut, df6, df8;
    static DfDevice array1, array2, senseDev, badDev, goneDev, cutDev, df6Dev, df8Dev;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("dfpoll").toFile();
        Config.loadDefaults();
        Config.loadConfigFile(new File(dir, "HitDFmon.config").getPath());
        Config.ensureConfigFile();
        set("DFFileStore", path("DFFILE.STORE"));
        set("DFTempStore", path("devices.export"));
        set("SecretStore", path("object.dat28"));
        set("LogNameTemplate", path("MonLog"));
        set("FTPdirectory", path("ftpDir"));
        set("DefaultIFace", "lo:127.0.0.1");
        set("TuneDFcontrol", "scantime:2");           // balance on a 2 s timeline
        new File(dir, "ftpDir").mkdirs();
        // ReportFile reads these two paths once and keeps them in statics. Nulling them makes it
        // take this class's FTPdirectory instead of one cached by an earlier test class.
        for (String name : new String[] { "ftpDirectory", "reportStorePath" }) {   // read once, cached
            java.lang.reflect.Field f = ReportFile.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        DataStore.initialise(false);
        DataStore.empty();
        array = new DfArrayStandIn();
        sense = new DfArrayStandIn();
        sense.checkConditionPage = 0x33;
        bad = new DfArrayStandIn();
        bad.badReply = 0x77;
        cut = new DfArrayStandIn();
        cut.shortPage = 0x33;
        df6 = new DfArrayStandIn();
        df6.product = "DF600";
        df6.serial = "66000001";
        df6.controllerAlarm = true;
        df8 = new DfArrayStandIn();
        df8.product = "DF800";
        df8.serial = "88000001";
        df8.sessionFlags = 3;                         // 20-byte CDBs, 6-byte data header
        // The port is bound and closed at once, so nothing listens there and GONE is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        set("DFport", "" + array.getPort());          // the array's port is a setting ...
        array1 = new DfDevice("ARRAY1", "Room 1", "SITE001", "", "127.0.0.1", null);
        // ... or given with the address, as the trace fetch needs it too
        array2 = new DfDevice("ARRAY2", "Room 1", "SITE001", "", "127.0.0.1:" + array.getPort(), null);
        senseDev = new DfDevice("SENSE", "Room 2", "SITE001", "", "127.0.0.1:" + sense.getPort(), null);
        badDev = new DfDevice("BAD", "Room 3", "SITE001", "", "127.0.0.1:" + bad.getPort(), null);
        cutDev = new DfDevice("CUT", "Room 5", "SITE001", "", "127.0.0.1:" + cut.getPort(), null);
        df6Dev = new DfDevice("DF6", "Room 6", "SITE001", "", "127.0.0.1:" + df6.getPort(), null);
        df8Dev = new DfDevice("DF8", "Room 8", "SITE001", "", "127.0.0.1:" + df8.getPort(), null);
        goneDev = new DfDevice("GONE", "Room 4", "SITE001", "", "127.0.0.1:" + closed.getLocalPort(), null);
        // the controllers read QueryInterval (>= 60 s) as they start; then the test polls every 2 s
        if (PollControl.dataControl == null) {
            PollControl.createControllers();
            Thread.sleep(1000);
        }
        PollSchedule.setDefaultPollTime(2);
    }

    @AfterClass
    public static void stop() throws Exception {
        // the controllers live on in this JVM: leave no device to poll, let running polls end
        PollSchedule.setDefaultPollTime(150);
        for (Device d = Device.getFirstDevice(); d != null; d = d.getNextDevice())
            d.updateStatus(15, 3);                    // no longer monitored
        long end = System.currentTimeMillis() + 15000;
        // For each device, waits up to 15 s in all while bit 2 of index stays set.
        for (Device d = Device.getFirstDevice(); d != null; d = d.getNextDevice())
            while ((d.index & 2) != 0 && System.currentTimeMillis() < end)
                Thread.sleep(50);
        CallHomeAgent.stopActivity();                 // no agent here: thread CHA would retry
        DataStore.empty();
        array.close();
        sense.close();
        bad.close();
        cut.close();
        df6.close();
        df8.close();
    }

    static void set(String key, String value) throws Exception {
        Config.getItem(key).setValue(value);
    }

    static String path(String name) {
        return new File(dir, name).getPath();
    }

    /**
     * There is no limit here; only the test's own timeout ends a wait that never matches.
     */
    static void waitFor(DfDevice dev, int field, String text) throws Exception {
        while (!text.equals(dev.getField(field)))
            Thread.sleep(100);
    }

    /**
     * The report file names in the FTP folder, joined with spaces so that one regex can search
     * them all.
     */
    static String reports() {
        return String.join(" ", new File(dir, "ftpDir").list());
    }

    @Test(timeout = 120000)
    public void pollJobIdentifiesDecodesRaisesFaultAndFetchesTrace() throws Exception {
        DfDevice dev = array1;
        // identified by INQUIRY and page 0x33, then polled: pages decoded into the store records
        waitFor(dev, 4, "Okay");
        assertEquals("DF700", dev.getField(15));
        assertEquals(DfDevice.df7Type, dev.getDeviceType());
        assertEquals("87654321", dev.getField(2));
        assertEquals(1, dev.getStatusBits() & 0xf);
        assertTrue((dev.getStatusBits() & DfDevice.hiddenIpFlag) != 0);     // mode 1: type H
        DiskArrayStatusPage page = dev.getPageCode();
        assertTrue(page instanceof DualControllerRecord);
        assertEquals(0x33, page.getPageBody()[0]);
        assertEquals(480, dev.getPageData(0x30).length);
        assertEquals(0x3E, dev.getPageData(0x3E)[0]);
        // Requests are logged as command code and page; 12/00 is an INQUIRY.
        assertTrue(array.requests.contains("12/00"));
        assertTrue(array.requests.contains("E1/3E"));
        assertEquals(0x20, dev.getAddress(1).getStatus() & 0xf0);

        // a drive fault raised in the array: alarm status, problem text, incident reports
        array.failedDrive = 18;                       // unit 2, drive 4
        // The problem text counts one lower than the array: unit 2, drive 4 reads "Unit: 1 HDU:
        // 3".
        waitFor(dev, 4, "Drive");
        assertEquals(4, dev.getStatusBits() & 0xf);
        assertEquals("drive[ Unit: 1 HDU: 3]", dev.getField(5));
        while (!reports().matches(".*CHAI\\S*\\.htdf7hp3E.*"))      // incident reports, 'I'
            Thread.sleep(100);
        // The 0x33 report is only checked after the 0x3E report has appeared.
        assertTrue(reports().matches(".*CHAI\\S*\\.htdf7hp33.*"));

        // the fault starts the simple-trace fetch over HTTP (ARRAY2 names the port with the address)
        while (!reports().contains(".dfst_df700"))
            Thread.sleep(200);
        assertTrue(array.requests.contains("/strc_start") && array.requests.contains("/strc_status"));
        File[] trace = new File(dir, "ftpDir").listFiles((d, n) -> n.endsWith(".dfst_df700"));
        // The trace file can be listed before it is fully written, so the loop waits for its
        // content.
        while (!new String(Files.readAllBytes(trace[0].toPath())).contains("SIMPLE TRACE 87654321"))
            Thread.sleep(200);

        // repaired: back to Okay; page 0x3A is sized by the mode once that is known
        array.failedDrive = -1;
        waitFor(dev, 4, "Okay");
        assertEquals(1, dev.getStatusBits() & 0xf);
        assertEquals("AMS1000", dev.getTypeName());
        assertEquals(0x3A, dev.getPageData(0x3A)[0]);
        // This size holds only after the mode is known, which the earlier Okay polls settle.
        assertEquals(4696, dev.getPageData(0x3A).length);
    }

    @Test(timeout = 120000)
    public void df600AlarmReportedAndTraceCollected() throws Exception {
        waitFor(df6Dev, 4, "Controller");
        assertEquals(DfDevice.df6Type, df6Dev.getDeviceType());
        assertEquals("66000001", df6Dev.getField(2));
        assertTrue(df6Dev.getPageCode() instanceof LegacyRecord);
        assertEquals(10816, df6Dev.getPageData(0x3E).length);
        assertTrue(df6.requests.contains("5A/3E"));
        // the alarm starts the DF600 simple-trace collection over HTTP, stored as an incident
        while (!reports().matches(".*CHAI\\S*\\.dfst_df600\\b.*"))
            Thread.sleep(200);
        assertTrue(reports().matches(".*CHAI\\S*\\.htdf6p33.*"));
        assertTrue(df6.requests.contains("/normal/ssa/smpl_trc_exe.htm"));
    }

    @Test(timeout = 120000)
    public void df800LargePagesWithSessionFlags() throws Exception {
        waitFor(df8Dev, 4, "Okay");
        assertEquals(DfDevice.df8Type, df8Dev.getDeviceType());
        assertEquals("88000001", df8Dev.getField(2));
        assertEquals(1, df8Dev.getPageCode().getPageBody()[3]);          // family H, set by identify
        // Identify has already set family H, so page 0x3A gets the H size on its first fetch.
        assertEquals(7056, df8Dev.getPageData(0x3A).length);              // sized for H at once
        assertEquals(0x3A, df8Dev.getPageData(0x3A)[0]);                  // data after the 6-byte header
        assertEquals(138248, df8Dev.getPageData(0x3E).length);
        assertEquals(0x3E, df8Dev.getPageData(0x3E)[0]);
    }

    @Test(timeout = 120000)
    public void errorPathsRefusedBadReplyCheckConditionShortPage() throws Exception {
        waitFor(goneDev, 4, "No Route");
        assertEquals("Did Not Connect", goneDev.getField(5));
        assertEquals(2, goneDev.getStatusBits() & 0xf);
        assertEquals(0x10, goneDev.getAddress(1).getStatus() & 0xf0);

        waitFor(badDev, 4, "Protocol Error");
        assertEquals("Unexpected Response", badDev.getField(5));
        assertEquals(2, badDev.getStatusBits() & 0xf);

        // CHECK CONDITION: the REQUEST SENSE session runs, and the command still counts as failed
        waitFor(senseDev, 4, "Sense Set");
        assertEquals("Sense Codes Required", senseDev.getField(5));
        // The REQUEST SENSE (03) is sent after the CHECK CONDITION, yet the status is still a
        // failure.
        assertTrue(sense.requests.contains("03/00"));
        assertEquals(2, senseDev.getStatusBits() & 0xf);

        // a short page 0x33 is not completed with bytes of earlier replies
        waitFor(cutDev, 4, "Short Response");
    }

    /**
     * Status 15,3 takes the device out of monitoring, so the running controllers never poll these
     * test devices.
     */
    static DfDevice offline(String type) {
        DfDevice dev = new DfDevice("X", "Y", "", type, "127.0.0.1", null);
        dev.updateStatus(15, 3);
        return dev;
    }

    /** A MODE SENSE data-in message: header, mode header and block descriptor, page of size bytes. */
    static byte[] modePage(int pageCode, int size, int at) {
        byte[] m = new byte[at + size];
        m[0] = 0x29;
        m[at] = (byte) pageCode;
        // The page length, size - 3, goes big-endian into two bytes; for example size 480 gives
        // 0x01, 0xDD.
        m[at + 1] = (byte) ((size - 3) >> 8);
        m[at + 2] = (byte) (size - 3);
        return m;
    }

    @Test(timeout = 20000)
    public void decodersPickRecordOffsetAndProductName() throws Exception {
        // page 0x33 of a DF600H (0xA0) is a DeviceProfile, valid only at its own size
        DfscPageCode33 codec = new DfscPageCode33(offline("DF600H"), true);
        codec.accept(modePage(0x33, DeviceProfile.recordSize, 20), (byte) 0);
        assertTrue(codec.getPage() instanceof DeviceProfile);
        assertTrue(codec.getPage().isValid());
        // Any length but recordSize leaves the DeviceProfile invalid; 992 is one such size.
        codec.accept(modePage(0x33, 992, 20), (byte) 0);
        assertFalse(codec.getPage().isValid());       // short page

        // sub-pages are taken from offset 22 with the 6-byte header (session flag bit 1), else 20
        DfDevice dev = offline("DF700");
        new PageRequestCommand(0x30, dev).accept(modePage(0x30, 480, 22), (byte) 2);
        assertEquals(0x30, dev.getPageData(0x30)[0]);
        new PageRequestCommand(0x30, dev).accept(modePage(0x30, 480, 20), (byte) 1);
        assertEquals(0x30, dev.getPageData(0x30)[0]);

        // INQUIRY product name: blanks dropped, so configured names match; DF600 "...D60H" is DF600H
        byte[] inquiry = new byte[100];
        System.arraycopy("AMS/WMS ".getBytes(), 0, inquiry, 20, 8);
        ProductProbe probe = new ProductProbe(dev);
        probe.accept(inquiry, (byte) 0);
        assertEquals(DfDevice.df7Type, offline(probe.getProductName()).getDeviceType());
        // The same probe and buffer are reused, so all 24 bytes are overwritten, leaving nothing
        // of the earlier name.
        System.arraycopy(("DF600   " + "        " + "1234D60H").getBytes(), 0, inquiry, 20, 24);   // name, serial at 36
        probe.accept(inquiry, (byte) 0);
        assertEquals("DF600H", probe.getProductName());
    }
}
