package hds.hitrack.dfmon;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitor's core jobs through its own code: config file, data store, CSV export and import,
 * security store (the log file: MonitorRunTest). The core keeps its state in statics, so all tests
 * share one folder.
 */
public class CoreJobsTest {
    static File dir;
    static File config;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("dfmon").toFile();
        config = new File(dir, "HitDFmon.config");
        Config.loadDefaults();
        Config.loadConfigFile(config.getPath());
        Config.ensureConfigFile();
        Config.getItem("DFFileStore").setValue(path("DFFILE.STORE"));
        Config.getItem("DFTempStore").setValue(path("devices.export"));
        Config.getItem("SecretStore").setValue(path("object.dat28"));
        Config.getItem("LogNameTemplate").setValue(path("MonLog"));
        DataStore.initialise(false);
        removeAllSecurityItems();   // left by other tests in this JVM
        SecurityStore.load();
    }

    static String path(String name) {
        return new File(dir, name).getPath();
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "ISO-8859-1");
    }

    @Test(timeout = 20000)
    public void configFileCreatedReadAndRewritten() throws Exception {
        String text = read("HitDFmon.config");
        assertTrue(text, text.contains("HTMLservicePort") && text.contains("DailyCall"));
        int call = Config.getIntValue("DailyCall");
        assertTrue(call >= 1 && call <= 1438);

        // an edited file is read again, typed values included
        Files.write(config.toPath(), (text + "KeepLogFiles=9\n# comment\nNoSuchKey 3\n").getBytes());
        config.setLastModified(config.lastModified() + 5000);
        Config.loadConfigFile(null);
        assertEquals(9, Config.getIntValue("KeepLogFiles"));
        assertEquals(call, Config.getIntValueOrDefault("DailyCall", -1));

        // a value changed as the config pages do is written back in place
        Config.getItem("KeepLogFiles").setValueFromText("11");
        Config.rewriteConfigFile();
        text = read("HitDFmon.config");
        assertTrue(text, text.contains("KeepLogFiles = 11") && !text.contains("KeepLogFiles=9"));
        assertTrue(text, text.contains("NoSuchKey 3"));
    }

    @Test(timeout = 20000)
    public void storeWritesReadsAndReusesDeletedSlots() throws Exception {
        DataStore.empty();
        assertEquals(32, new File(path("DFFILE.STORE")).length());
        LocalAddressEntry first = new LocalAddressEntry("10.1.1.1", 1);
        LocalAddressEntry second = new LocalAddressEntry("10.1.1.2", 1);
        long length = new File(path("DFFILE.STORE")).length();
        first.delete();
        LocalAddressEntry third = new LocalAddressEntry("10.1.1.3", 1);
        assertEquals(first.getAddress(), third.getAddress());
        assertEquals(length, new File(path("DFFILE.STORE")).length());

        DataStore.initialise(false);
        assertEquals("10.1.1.3", ((LocalAddressEntry) DataStore.getSpecific(third.getAddress())).getIpName());
        assertEquals("10.1.1.2", ((LocalAddressEntry) DataStore.getSpecific(second.getAddress())).getIpName());
    }

    @Test(timeout = 20000)
    public void storeLoadsRecordsAfterOneOfUnhandledType() throws Exception {
        DataStore.empty();
        LocalAddressEntry old = new LocalAddressEntry("10.1.2.1", 1);
        new LocalAddressEntry("10.1.2.2", 1);
        RandomAccessFile store = new RandomAccessFile(path("DFFILE.STORE"), "rw");
        store.seek(old.getAddress());
        store.writeChar(DataStore.TYPE_OLDDEVICE);  // a declared type no reader handles
        store.close();

        DataStore.initialise(false);
        DataStoreEntry next = DataStore.getNext(null, new char[] { DataStore.TYPE_IPADDRESS });
        assertNotNull(next);
        assertEquals("10.1.2.2", ((LocalAddressEntry) next).getIpName());
    }

    @Test(timeout = 20000)
    public void csvExportThenImportRoundTrip() throws Exception {
        DataStore.empty();
        new DfDevice("DF1", "Room 1", "SITE1", "df", "10.0.0.1", "10.0.0.2");
        new DfDevice("DF2", "12\" rack", "SITE1", "df", "10.0.0.3", "");
        FibreDevice fd = new FibreDevice("SW1", "Room 2", "SER2", "SITE2", "127.0.0.1", "", "public");
        fd.updateStatus(0x30000ff0, 0x30000010);
        DataStore.writeRecord(fd);
        new DeviceFileManager().exportCsv(path("out.csv"));
        String out = read("out.csv");
        assertTrue(out, out.contains("SW1,Room 2,SER2,SITE2,127.0.0.1,,CERyes,Brocade,"));

        // a 13-column row: column 6 is the CER setting, not a community; an 8-column row names one
        String rows = out + "SW2,Room 3,SER3,SITE3,127.0.0.3,,CERno,Cisco,,,,,\n"
                          + "SW3,Room 4,SER4,SITE4,127.0.0.4,,comm4,Cisco\n";
        Files.write(new File(dir, "in.csv").toPath(), rows.getBytes());
        new DeviceFileManager().loadDevicesFromFile(path("in.csv"));
        assertNull(SecurityStore.getItem("CERno"));
        DataStore.initialise(false);
        new DeviceFileManager().exportCsv(path("again.csv"));
        String again = read("again.csv");
        assertTrue(again, again.startsWith(out));
        assertTrue(again, again.contains("SW2,Room 3,SER3,SITE3,127.0.0.3,,CERno,Cisco,"));
        assertTrue(again, again.contains("SW3,Room 4,SER4,SITE4,127.0.0.4,,,Cisco,"));
        assertTrue(again, again.contains(",comm4\n"));

        // a file that cannot be read leaves the stored devices as they are
        new DeviceFileManager().loadDevicesFromFile(path("missing.csv"));
        new DeviceFileManager().exportCsv(path("kept.csv"));
        assertEquals(again, read("kept.csv"));

        // the community made for the import was saved with the security store
        removeAllSecurityItems();
        SecurityStore.load();
        assertEquals("comm4", SecurityStore.getItem("comm4").getLabel(1));
    }

    @Test(timeout = 20000)
    public void securityStoreSavedAndLoaded() throws Exception {
        SecurityStore.addItem(new SecurityCommunity("private", "secret"));
        SecurityStore.save();
        removeAllSecurityItems();
        assertNull(SecurityStore.getItem("private"));
        SecurityStore.load();
        Field item = SecurityStore.getItem("private");
        assertEquals(1, item.getFieldType());
        assertEquals("secret", item.getLabel(1));
        SecurityUser admin = (SecurityUser) SecurityStore.getItem("Administrator");
        assertTrue(admin.checkPassword("PASSWORD_PLACEHOLDER"));
        assertFalse(admin.checkPassword("wrong"));
        assertEquals(2, SecurityStore.namesByType(2).length);
    }

    static void removeAllSecurityItems() {
        for (int type = 1; type <= 8; type++) {
            String[] names = SecurityStore.namesByType(type);
            for (int i = 0; i < names.length; i++)
                SecurityStore.removeItem(names[i]);
        }
    }
}
