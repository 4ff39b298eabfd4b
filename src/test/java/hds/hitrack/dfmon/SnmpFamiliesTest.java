package hds.hitrack.dfmon;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import JalteNix.SnmpEngine;
import JalteNix.SnmpEngineTest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import pelmelor.Snmpmgr;
import stubs.SnmpSimAgent;
import sun.misc.Unsafe;

/**
 * SNMP device families polled by the program behind the licence check of Snmpmgr: the Snmpmgr is
 * allocated without its constructor and its engine set up as the constructor does; SnmpDevicePoll
 * (also allocated, its constructor makes a Snmpmgr) runs pollOverview against the stand-in
 * switches (snmpsim, stubs/snmp/*.snmprec).
 */
public class SnmpFamiliesTest {
    static File dir;
    static SnmpSimAgent agent;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("dfsnmp").toFile();
        Config.loadDefaults();
        Config.loadConfigFile(new File(dir, "HitDFmon.config").getPath());
        Config.ensureConfigFile();
        String[][] values = { { "DFFileStore", "DFFILE.STORE" }, { "DFTempStore", "devices.export" }, { "SecretStore", "object.dat28" },
            { "LogNameTemplate", "MonLog" }, { "FTPdirectory", "ftp" } };
        for (int i = 0; i < values.length; i++)
            Config.getItem(values[i][0]).setValue(new File(dir, values[i][1]).getPath());
        Config.getItem("DefaultIFace").setValue("lo:127.0.0.1");
        new File(dir, "ftp").mkdir();
        DataStore.initialise(false);
        SecurityStore.addType(1, "brocade");   // the community is the stand-in's data file
        SecurityStore.addType(1, "cisco");
        agent = new SnmpSimAgent();
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.stop();
        dropReports();
    }

    /** Takes this class's reports out of the call-home queue and ends the transfer thread they started. */
    static void dropReports() throws Exception {
        CallHomeAgent.stopActivity();
        ReportFile[] queued = ReportFile.getReports();
        for (int i = 0; i < queued.length; i++)
            queued[i].delete2();
        for (int i = 0; i < 100 && CallHomeAgent.isRunning(); i++)
            Thread.sleep(100);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object allocate(Class c) throws Exception {
        return ((Unsafe) field(Unsafe.class, "theUnsafe").get(null)).allocateInstance(c);
    }

    /** A poll thread's SnmpDevicePoll as its constructor leaves it, with the Snmpmgr as Snmpmgr's constructor leaves it. */
    static SnmpDevicePoll poller() throws Exception {
        Snmpmgr manager = (Snmpmgr) allocate(Snmpmgr.class);
        SnmpEngine e = SnmpEngineTest.asSnmpmgrMakesIt(new SnmpEngine(manager, manager));
        field(Snmpmgr.class, "engine").set(manager, e);
        SnmpDevicePoll poll = (SnmpDevicePoll) allocate(SnmpDevicePoll.class);
        field(SnmpDevicePoll.class, "snmpManager").set(poll, manager);
        manager.addSnmpmgrEventListener(poll);
        return poll;
    }

    /** A new switch of the family, polled once as DevicePoll.run hands it to pollOverview. */
    static FibreDevice poll(String name, String community, int type) throws Exception {
        FibreDevice fd = new FibreDevice(name, "Room 2", "", "SITE001", "127.0.0.1:" + agent.port, "", community);
        fd.updateStatus(0xff0 | FibreDevice.STATUS_PROVISIONAL, type);
        DevicePoll poll = poller();
        poll.device = fd;
        poll.pollOverview(fd);
        DataStore.initialise(false);           // what the poll stored, read back
        return (FibreDevice) DataStore.getSpecific(fd.getAddress());
    }

    @Test(timeout = 60000)
    public void brocadeSwitchRecognisedPolledStoredDisplayedAndReported() throws Exception {
        FibreDevice fd = poll("SW1", "brocade", FibreDevice.TYPE_BROCADE);
        BrocadeSys sys = (BrocadeSys) fd.getSystemData();
        assertEquals(FibreDevice.TYPE_BROCADE, fd.getStatusBits() & 0xff0);
        assertEquals(4, fd.getStatusBits() & 0xf);      // the faulty fan
        assertEquals("BRCALJ1234", fd.getField(2));     // the device takes the switch's serial
        assertEquals("DCX", sys.describeField(-2));     // revision code 62.0
        assertEquals("v6.4.2", sys.describeField(BrocadeSys.FIELD_FIRMWARE_VERSION));
        StringBuffer page = new StringBuffer();
        new BrocadeDeviceDisplay(page, fd).renderBody();   // the display page, as CleanupTask renders it
        assertTrue(page.toString(), page.indexOf("Fan #1") >= 0 && page.indexOf("ALJ0631F01E") >= 0);
        String xml = reports();                          // the incident report the poll raised
        assertTrue(xml, xml.contains("<SensorList count=\"2\">") && xml.contains("<FruList count=\"1\">")
            && xml.contains("<PortList count=\"2\">") && xml.contains("Fan #1"));
    }

    @Test(timeout = 60000)
    public void ciscoSwitchRecognisedPolledStoredDisplayedAndReported() throws Exception {
        FibreDevice fd = poll("MDS1", "cisco", FibreDevice.TYPE_CISCO);
        CiscoSys sys = (CiscoSys) fd.getSystemData();
        assertEquals(FibreDevice.TYPE_CISCO, fd.getStatusBits() & 0xff0);
        assertEquals(3, sys.sortedKeys(0, false).length); // entities 1, 22, 149
        assertEquals(1, sys.sortedKeys(1, false).length); // port
        EntityMib sensorEntity = (EntityMib) sys.getSubObject(0, new Integer(149));
        assertEquals("41", sensorEntity.getSensorEntity(false).getFieldText(CiscoMdsSensor.VALUE_FIELD));
        assertEquals(100, sensorEntity.getSensorEntity(false).getFieldInt(CiscoMdsSensor.TIMESTAMP_FIELD));  // time stamp, in ticks
        assertEquals("On", ((EntityMib) sys.getSubObject(0, new Integer(22))).getDataEntity(false).getFieldText(CiscoMdsFru.IDX_FRU_OPER_STATUS));
        StringBuffer page = new StringBuffer();
        new CiscoDeviceDetailPage(page, fd).renderBody();
        assertTrue(page.toString(), page.indexOf("Intake temperature sensor") >= 0);
        fd.produceReport('P');                           // as the daily report does
        String report = reports();
        assertTrue(report, report.contains("CSYA") && report.contains("Intake temperature sensor"));
    }

    @Test(timeout = 20000)
    public void ciscoSensorValueShownWithItsPrecision() throws Exception {
        CiscoMdsSensor sensor = new CiscoMdsSensor((java.io.RandomAccessFile) null);
        sensor.fields[CiscoMdsSensor.PRECISION_FIELD].setValue("2");   // two decimal places, e.g. dBm
        sensor.fields[CiscoMdsSensor.VALUE_FIELD].setValue("-250");
        assertEquals("-2.50", sensor.getFieldText(CiscoMdsSensor.VALUE_FIELD));
    }

    /** The text of all report files written so far. */
    static String reports() throws Exception {
        String folder = (String) field(ReportFile.class, "ftpDirectory").get(null); // set by the first report
        File[] files = new File(folder != null ? folder : Config.getStringValueOrDefault("FTPdirectory", "")).listFiles();
        String xml = "";
        for (int i = 0; i < files.length; i++)
            xml += new String(Files.readAllBytes(files[i].toPath()), "ISO-8859-1");
        return xml;
    }

    @Test(timeout = 20000)
    public void nasReportListsTheWalkedLicences() throws Exception {
        FibreDevice fd = new FibreDevice("NAS3", "Room 4", "NAS0003", "SITE001", "127.0.0.1", "", "public");
        fd.updateStatus(0xff0 | FibreDevice.STATUS_PROVISIONAL, 0x0080);   // the NAS family
        TitanSys sys = (TitanSys) fd.getSystemData();
        sys.addSubObject(TitanSys.INDEX_LICENSE3, new LicenseRecord(1, sys));
        assertTrue(sys.accepts(fd, 'I'));
        assertTrue(reports(), reports().contains("<Licenses count=\"1\">"));
    }

    @Test(timeout = 20000)
    public void nishanSwitchAnsweringZeroDotZeroAsSysObjectIdHasUnknownModel() throws Exception {
        McdNishanSys sys = new McdNishanSys();
        sys.onClose();                                   // a poll pass begins at the model step
        assertEquals(SnmpDeviceBase.ScanOutcome.CARRY_ON, sys.processData("1.3.6.1.2.1.1.2.0", "0.0".getBytes()));
        assertEquals("Unknown", sys.describeField(-2));
        sys.delete();
    }

    @Test(timeout = 20000)
    public void familyRecognitionBySysObjectId() throws Exception {
        FibreDevice fd = new FibreDevice("SW2", "Room 3", "", "SITE001", "127.0.0.1", "", "public");
        // an exact OID before the prefix of its maker, a model's prefix before its maker's
        fd.updateStatus(0xff0, FibreDevice.TYPE_INRANGE);
        assertTrue(fd.detectType("1.3.6.1.4.1.9.12.3.1.3.514"));
        fd.updateStatus(0xff0, FibreDevice.TYPE_MCDATA_I10K);
        assertTrue(fd.detectType("1.3.6.1.4.1.289.2.2.1.2.2"));
        // McData variants also match a generic McData definition; a different family does not match
        fd.updateStatus(0xff0, FibreDevice.TYPE_MCDATA);
        assertTrue(fd.detectType("1.3.6.1.4.1.4369.1"));
        fd.updateStatus(0xff0, FibreDevice.TYPE_CISCO);
        assertFalse(fd.detectType("1.3.6.1.4.1.1588.2.1.1.1"));
    }
}
