package hds.hitrack.dfmon;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import JalteNix.SnmpEngine;
import JalteNix.SnmpListener;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.SnmpSimAgent;

/**
 * SNMP device families behind the licence check of Snmpmgr: the engine Snmpmgr holds asks the
 * stand-in switches (snmpsim, stubs/snmp/*.snmprec) what the family's handleResponse asks of
 * Snmpmgr, and the values go to the family's processData as SnmpDevicePoll hands them on.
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
        new File(dir, "ftp").mkdir();
        DataStore.initialise(false);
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

    /** The engine as Snmpmgr's constructor and SnmpDevicePoll.configureSnmp set it up. */
    static SnmpEngine engine(String community) throws Exception {
        SnmpListener none = (SnmpListener) java.lang.reflect.Proxy.newProxyInstance(SnmpListener.class.getClassLoader(),
            new Class[] { SnmpListener.class }, (p, m, a) -> null);
        SnmpEngine e = new SnmpEngine(none, none);
        e.setLocalHost("127.0.0.1");
        e.setRemoteHost("127.0.0.1");
        e.setRemotePort(agent.port);
        e.setTimeout(5);
        e.setSNMPVersion(1);
        e.setCommunity(community);
        e.setActive(true);
        return e;
    }

    static void send(SnmpEngine e, boolean next, String[] oids) throws Exception {
        e.setObjCount(oids.length);
        for (int i = 0; i < oids.length; i++)
            e.setObjId(i + 1, oids[i]);
        if (next)
            e.sendGetNextRequest();
        else
            e.sendGetRequest();
    }

    static Object get(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String[] oids(OidNode[] ids, String suffix) {
        String[] s = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            s[i] = ids[i].toOid() + suffix;
        return s;
    }

    /** SnmpDeviceBase.sendSnmpGet: a GET of the columns after the one last answered, for the current row. */
    static void getRest(SnmpEngine e, SnmpDeviceBase sys, OidNode[] ids) throws Exception {
        OidNode last = OidNode.findNode(sys.oidPrefix, sys.instanceIndex);
        java.util.Vector names = new java.util.Vector();
        for (int i = 0, save = last == null ? 1 : 0; i < ids.length; i++) {
            if (save == 1)
                names.addElement(ids[i].toOid() + sys.formatOidIndex());
            if (ids[i] == last)
                save = 1;
        }
        send(e, false, (String[]) names.toArray(new String[0]));
    }

    /** The family's handleResponse (BrocadeSys, CiscoSys), state by state, asked of the engine. */
    static void request(SnmpDeviceBase sys, SnmpEngine e) throws Exception {
        String state = get(sys, sys.getClass(), "pollState").toString();
        boolean cisco = sys instanceof CiscoSys;
        OidNode[] ids = cisco ? (state.startsWith("entity") ? EntityMib.SENSOR_TABLE : state.startsWith("sensorThreshold") ? CiscoSensorThreshold.TYPES
            : state.startsWith("sensor") ? CiscoMdsSensor.THRESHOLD_TABLE : CiscoPortRecord.fieldDefinitions)
            : state.startsWith("sensor") ? BrocadeSensor.SENSOR_MIB_OBJECTS : state.startsWith("port") ? BrocadePort.PORT_ITEMS
            : state.equals("system") ? (OidNode[]) get(null, BrocadeSys.class, "SYSTEM_OIDS") : BrocadeFru.FIELD_OBJ_IDS;
        if (state.equals("findFCMib"))
            send(e, true, new String[] { "1.3.6.1.3.94.1.7" });
        else if (state.equals("deviceTypeDiscovery")) {
            String row = SnmpOid.formatOid(sys.oidPrefix).split("\\.", 11)[10];
            send(e, false, new String[] { "1.3.6.1.3.94.1.7.1.3." + row, "1.3.6.1.3.94.1.7.1.4." + row });
        } else if (cisco && state.equals("fruStart"))
            send(e, true, new String[] { CiscoMdsFru.FRU_POWER_OID.toOid() });
        else if (cisco && state.equals("fru"))
            send(e, true, new String[] { sys.communityString });
        else if (cisco && state.startsWith("sensor") && state.endsWith("Discovery")) {
            // restricted discovery: from the first known entity at or past the current one
            int[] known = (int[]) get(sys, CiscoSys.class, "discoveredIndexes");
            int next = sys.instanceIndex[0];
            for (int i = known.length - 1; i >= 0; i--)
                next = known[i] >= sys.instanceIndex[0] ? known[i] : next;
            send(e, true, new String[] { ids[0].toOid() + "." + next });
        } else if (state.endsWith("Discovery"))
            send(e, true, new String[] { ids[0].toOid() + sys.formatOidIndex() });
        else
            getRest(e, sys, ids);
    }

    /** Recognition, then the table walk as SnmpDevicePoll.pollObjects hands each value on. */
    static SnmpDeviceBase walk(FibreDevice fd, SnmpEngine e) throws Exception {
        send(e, true, new String[] { fd.getMibWalkStart() });
        assertEquals("1.3.6.1.2.1.1.2.0", e.getObjId(1));
        assertTrue(fd.detectType(new String(e.getObjValue(1))));
        SnmpDeviceBase sys = fd.getSystemData();
        sys.onClose();
        SnmpDeviceBase.ScanOutcome outcome = SnmpDeviceBase.ScanOutcome.CARRY_ON;
        for (int requests = 0; outcome == SnmpDeviceBase.ScanOutcome.CARRY_ON; requests++) {
            assertTrue("walk does not end", requests < 60);
            request(sys, e);
            for (int i = 1; i <= e.getObjCount() && outcome == SnmpDeviceBase.ScanOutcome.CARRY_ON; i++)
                outcome = sys.processData(e.getObjId(i), e.getObjValue(i));
        }
        e.setActive(false);
        assertEquals(SnmpDeviceBase.ScanOutcome.ALL_DONE, outcome);
        return sys;
    }

    @Test(timeout = 60000)
    public void brocadeSwitchRecognisedPolledAndReported() throws Exception {
        FibreDevice fd = new FibreDevice("SW1", "Room 2", "", "SITE001", "127.0.0.1:" + agent.port, "", "brocade");
        fd.updateStatus(0xff0 | FibreDevice.STATUS_PROVISIONAL, FibreDevice.TYPE_BROCADE);
        BrocadeSys sys = (BrocadeSys) walk(fd, engine("brocade"));
        assertEquals("DCX", sys.describeField(-2)); // revision code 62.0
        assertEquals("BRCALJ1234", sys.describeField(BrocadeSys.FIELD_SERIAL_NUMBER));
        assertEquals("v6.4.2", sys.describeField(BrocadeSys.FIELD_FIRMWARE_VERSION));
        assertEquals(2, sys.sortedKeys(BrocadeSys.KIND_SENSOR, false).length);
        assertEquals(2, sys.sortedKeys(BrocadeSys.KIND_PORT, false).length);
        assertEquals(1, sys.sortedKeys(BrocadeSys.KIND_FRU, false).length);

        // what pollOverview does with a finished walk: store, validate, report
        fd.refresh();
        sys.discardUnscanned();
        assertTrue(sys.validateData(fd));
        ReportBuilder report = sys.buildReport(fd);
        assertEquals(report.report.toString(), 1, report.criticalCount); // the faulty fan
        assertEquals("BRCALJ1234", fd.getField(2)); // the device takes the switch's serial
        fd.produceReport('I');
        String xml = reports();
        assertTrue(xml, xml.contains("<SensorList count=\"2\">") && xml.contains("<FruList count=\"1\">")
            && xml.contains("<PortList count=\"2\">") && xml.contains("Fan #1") && xml.contains("ALJ0631F01E"));

        // the records are read back from the data store
        DataStore.initialise(false);
        FibreDevice again = (FibreDevice) DataStore.getSpecific(fd.getAddress());
        BrocadeSys stored = (BrocadeSys) again.getSystemData();
        assertEquals("BRCALJ1234", stored.describeField(BrocadeSys.FIELD_SERIAL_NUMBER));
        assertEquals(2, stored.sortedKeys(BrocadeSys.KIND_PORT, false).length);
    }

    @Test(timeout = 60000)
    public void ciscoSwitchEntitiesSensorsFrusAndPorts() throws Exception {
        FibreDevice fd = new FibreDevice("MDS1", "Room 3", "", "SITE001", "127.0.0.1:" + agent.port, "", "cisco");
        fd.updateStatus(0xff0 | FibreDevice.STATUS_PROVISIONAL, FibreDevice.TYPE_CISCO);
        CiscoSys sys = (CiscoSys) walk(fd, engine("cisco"));
        assertEquals(3, sys.sortedKeys(0, false).length); // entities 1, 22, 149
        assertEquals(1, sys.sortedKeys(1, false).length); // port
        EntityMib sensorEntity = (EntityMib) sys.getSubObject(0, new Integer(149));
        assertEquals("Intake temperature sensor", sensorEntity.getFieldText(EntityMib.DESCRIPTION_COLUMN));
        assertEquals("41", sensorEntity.getSensorEntity(false).getFieldText(CiscoMdsSensor.VALUE_FIELD));
        assertEquals(100, sensorEntity.getSensorEntity(false).getFieldInt(CiscoMdsSensor.TIMESTAMP_FIELD));  // time stamp, in ticks
        assertEquals("On", ((EntityMib) sys.getSubObject(0, new Integer(22))).getDataEntity(false).getFieldText(CiscoMdsFru.IDX_FRU_OPER_STATUS));

        fd.refresh();
        sys.discardUnscanned();
        assertTrue(sys.validateData(fd));
        sys.buildReport(fd);
        assertTrue(sys.accepts(fd, 'I'));
        DataStore.initialise(false);
        CiscoSys stored = (CiscoSys) ((FibreDevice) DataStore.getSpecific(fd.getAddress())).getSystemData();
        assertEquals(3, stored.sortedKeys(0, false).length);
        assertEquals("41", ((EntityMib) stored.getSubObject(0, new Integer(149))).getSensorEntity(false).getFieldText(CiscoMdsSensor.VALUE_FIELD));
    }

    /** The text of all report files written so far. */
    static String reports() throws Exception {
        String folder = (String) get(null, ReportFile.class, "ftpDirectory"); // set by the first report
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
    public void familyRecognitionBySysObjectId() throws Exception {
        FibreDevice fd = new FibreDevice("SW2", "Room 3", "", "SITE001", "127.0.0.1", "", "public");
        String[][] cases = { { "1.3.6.1.4.1.9.1.1", "32" }, { "1.3.6.1.4.1.9.12.3.1.3.514", "48" }, { "1.3.6.1.4.1.824.1", "48" },
            { "1.3.6.1.4.1.8072.3.2.10", "112" }, { "1.3.6.1.4.1.289.2.2.1.2.2", "320" }, { "1.3.6.1.4.1.1663.1", "304" } };
        for (int i = 0; i < cases.length; i++) {
            fd.updateStatus(0xff0, Integer.parseInt(cases[i][1]));
            assertTrue(cases[i][0], fd.detectType(cases[i][0]));
        }
        // McData variants also match a generic McData definition; a different family does not match
        fd.updateStatus(0xff0, FibreDevice.TYPE_MCDATA);
        assertTrue(fd.detectType("1.3.6.1.4.1.4369.1"));
        fd.updateStatus(0xff0, FibreDevice.TYPE_CISCO);
        assertFalse(fd.detectType("1.3.6.1.4.1.1588.2.1.1.1"));
        assertFalse(fd.detectType("1.3.6.1.4.1.99999"));
    }
}
