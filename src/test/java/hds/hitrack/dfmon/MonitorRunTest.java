package hds.hitrack.dfmon;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The command line and the running monitor, each in its own process with a temp folder as its
 * working directory, as app/dfmon starts it.
 */
public class MonitorRunTest {
    static final String ROW = "SW1,Room 2,SER2,SITE2,127.0.0.1,,CERyes,Brocade,,,,,\n";

    static File folder() throws Exception {
        return Files.createTempDirectory("dfrun").toFile();
    }

    static Process start(File dir, String main, String... args) throws Exception {
        List cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "console.txt")).start();
    }

    /** Runs the monitor to its end; returns the exit code. */
    static int run(File dir, String... args) throws Exception {
        Process p = start(dir, HitDFmon.class.getName(), args);
        assertTrue("still running", p.waitFor(30, TimeUnit.SECONDS));
        return p.exitValue();
    }

    static String read(File dir, String name) throws Exception {
        File f = new File(dir, name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "ISO-8859-1") : "";
    }

    /** Today's log files: named from LogNameTemplate (its default until the config file is read) and the date. */
    static String log(File dir) throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log", text = "";
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
            if (files[i].getName().endsWith(today))
                text += read(dir, files[i].getName());
        return text;
    }

    /** Waits until the log holds every text, then stops the process. */
    static String await(File dir, Process p, String... texts) throws Exception {
        long end = System.currentTimeMillis() + 25000;
        String log = log(dir);
        while (!containsAll(log, texts) && p.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            log = log(dir);
        }
        p.destroy();
        p.waitFor(10, TimeUnit.SECONDS);
        log = log(dir);
        for (int i = 0; i < texts.length; i++)
            assertTrue(texts[i] + " in\n" + log, log.contains(texts[i]));
        return log;
    }

    static boolean containsAll(String s, String[] texts) {
        for (int i = 0; i < texts.length; i++)
            if (!s.contains(texts[i]))
                return false;
        return true;
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Sets a header date of the data store: 8 created, 24 last daily report. */
    static void setStoreDate(File dir, int offset, long millis) throws Exception {
        try (RandomAccessFile store = new RandomAccessFile(new File(dir, "DFFILE.STORE"), "rw")) {
            store.seek(offset);
            store.writeLong(millis);
        }
    }

    static void append(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), (read(dir, name) + text).getBytes());
    }

    @Test(timeout = 90000)
    public void commandLine() throws Exception {
        File dir = folder();
        assertEquals(0, run(dir, "?"));
        assertTrue(read(dir, "console.txt").contains("[import | export] Comma-Delimited-File (configurationFile)"));
        assertEquals(1, run(dir, "import"));
        String log = log(dir);
        assertTrue(log, log.startsWith("*****") && log.contains("\r\nStarted:        ")
                && log.contains(" [main] 00919 COMMA-DELIMITED-FILE MUST BE SPECIFIED\r\n"));
        assertFalse(new File(dir, "DFFILE.STORE").exists());

        // import and showstorage with the default config file, which the first run creates
        Files.write(new File(dir, "in.csv").toPath(), (ROW + "SW3,Room 3,SER3,SITE2,localhost,,CERyes,Brocade,,,v3user,blade,\n").getBytes());
        assertEquals(0, run(dir, "import", "in.csv"));
        assertTrue(read(dir, "HitDFmon.config").contains("DailyCall"));
        assertTrue(new File(dir, "object.dat28").length() > 0);
        assertEquals(0, run(dir, "showstorage"));
        assertTrue(log(dir).contains("Device Fibre: SW1/Room 2/127.0.0.1/"));

        // import and export with a config file given after the CSV file
        Files.write(new File(dir, "other.config").toPath(), "DFFileStore = other.store\n".getBytes());
        assertEquals(0, run(dir, "import", "in.csv", "other.config"));
        assertTrue(new File(dir, "other.store").length() > 32);
        assertEquals(0, run(dir, "export", "out.csv", "other.config"));
        assertTrue(read(dir, "out.csv").startsWith("SW1,Room 2,SER2,SITE2,127.0.0.1,,CERyes,Brocade,"));

        // secureid runs the monitor with the security debug log, on the default config file, whose
        // FeatureSet adds the SNMPv3 entries to it
        append(dir, "HitDFmon.config", "HTMLservicePort = " + freePort() + "\nFeatureSet = secureid\n");
        await(dir, start(dir, HitDFmon.class.getName(), "secureid"),
                " 00172 Administrator=********", " 00172 v3user=v3user/****", " 12108 IP Version");
    }

    /**
     * The main loop in idle mode: a dead daemon thread is restarted, the store is backed up to CSV,
     * the daily report is queued for the call-home agent, an idle web session expires, old logs are
     * deleted and the time zone is set.
     */
    @Test(timeout = 90000)
    public void mainLoop() throws Exception {
        File dir = folder();
        Files.write(new File(dir, "in.csv").toPath(), ROW.getBytes());
        assertEquals(0, run(dir, "import", "in.csv", "run.config"));
        append(dir, "run.config", "HTMLservicePort = " + freePort() + "\nBackupRewrite = 1\nDailyCall = 1\nLogNameTemplate = MonLog\n"
                + "KeepLogFiles = 3\nTimeZoneName = UTC\nSiteId = SITE2\nFTPhost = 127.0.0.1\nFTPport = " + freePort() + "\n");
        File old = new File(dir, "MonLog20200101.log"), recent = new File(dir, "MonLog20200102.log");
        old.createNewFile();
        old.setLastModified(System.currentTimeMillis() - 4 * 86400000L);
        recent.createNewFile();
        recent.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        setStoreDate(dir, 24, System.currentTimeMillis() - 2 * 86400000L);   // last report two days ago

        await(dir, start(dir, Launcher.class.getName(), "idle", "run.config"),
                "Set TimeZone: UTC", "probe run 1", "Restarting Failed Thread", "probe run 2", "Deleting Session",
                "Producing Daily Report for: SW1", ".htdf_cfg", "Daily Report Complete", "exporting to: devices.export");
        assertTrue(read(dir, "devices.export").startsWith("SW1,Room 2,SER2,SITE2,127.0.0.1,"));
        assertFalse(old.exists());
        assertTrue(recent.exists());
        try (RandomAccessFile store = new RandomAccessFile(new File(dir, "DFFILE.STORE"), "r")) {
            store.seek(24);
            assertTrue(System.currentTimeMillis() - store.readLong() < 60000);
        }
    }

    /**
     * A monitor whose devices have all been inactive InactiveTimeout days exits after InactiveSleep
     * seconds (at once with 0); the config file named on the command line gets its missing DailyCall
     * written.
     */
    @Test(timeout = 90000)
    public void inactivityExit() throws Exception {
        File dir = folder();
        assertEquals(0, run(dir, "export", "out.csv", "b.config"));
        Files.write(new File(dir, "b.config").toPath(), ("HTMLservicePort = " + freePort()
                + "\nInactiveTimeout = 1\nInactiveSleep = 3\n").getBytes());
        setStoreDate(dir, 8, System.currentTimeMillis() - 40 * 86400000L);
        long began = System.currentTimeMillis();
        assertEquals(1, run(dir, "b.config"));
        assertTrue(System.currentTimeMillis() - began >= 2500);
        assertTrue(log(dir).contains(" 12909 INACTIVITY TIMEOUT AFTER 1 DAYS"));
        String config = read(dir, "b.config");
        assertTrue(config, config.matches("(?s).*\nDailyCall = \\d+.*") && config.contains("InactiveSleep = 3"));

        // with no InactiveSleep the monitor exits at once
        append(dir, "b.config", "InactiveSleep = 0\n");
        assertEquals(1, run(dir, "b.config"));
    }

    /**
     * Starts the monitor's main after setting up what the main loop acts on: a daemon thread that
     * dies after its first run, a web session idle for 31 minutes, and a start two query intervals
     * ago, so the daily report is not held back.
     */
    public static class Launcher implements RestartableRunnable {
        int runs;
        Thread thread;

        public static void main(String[] args) throws Exception {
            set(HitDFmon.class, HitDFmon.INSTANCE, "queryDeadline", System.currentTimeMillis() - 300000L);
            Config.loadDefaults();
            Session session = Session.create(new SecurityUser("probe", "pw"), "probe");
            set(Session.class, session, "lastActivity", new Date(System.currentTimeMillis() - 1860000L));
            set(Session.class, null, "lastExpiryCheck", 0L);
            new Launcher().start();
            HitDFmon.main(args);
        }

        static void set(Class c, Object target, String name, Object value) throws Exception {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        }

        public boolean start() {
            thread = new Thread(this, "probe");
            thread.setDaemon(true);
            thread.start();
            return true;
        }

        public boolean checkForRestart() {
            return !thread.isAlive();
        }

        public void run() {
            HitDFmon.INSTANCE.registerDaemonThread(this);
            LogWriter.addEntry(1, "probe run " + ++runs);
            while (runs > 1)
                NetUtil.sleepMillis(60000);
        }
    }
}
