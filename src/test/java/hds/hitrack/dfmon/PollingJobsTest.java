package hds.hitrack.dfmon;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Test;

/** Poll scheduling: the controllers from the program start, and a poll thread that goes idle. */
public class PollingJobsTest {

    static String run(File dir, long waitMs, String until, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "hds.hitrack.dfmon.HitDFmon";
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        long end = System.currentTimeMillis() + waitMs;
        while (p.isAlive() && System.currentTimeMillis() < end && !(until != null && MonitorRunTest.log(dir).contains(until)))
            Thread.sleep(200);
        p.destroy();
        p.waitFor();
        return MonitorRunTest.log(dir);
    }

    /**
     * The monitor starts its three poll controllers; the SNMP controller schedules the device and
     * its poll thread is refused by Snmpmgr's licence check, which the controller logs.
     */
    @Test(timeout = 90000)
    public void programStartsControllersAndSnmpPollMeetsLicenceCheck() throws Exception {
        File dir = Files.createTempDirectory("dfstart").toFile();
        Files.write(new File(dir, "in.csv").toPath(), "SW1,Room 2,,SITE001,127.0.0.1,,public,Brocade\n".getBytes());
        run(dir, 30000, null, "import", "in.csv", "HitDFmon.config");
        File config = new File(dir, "HitDFmon.config");
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        String text = new String(Files.readAllBytes(config.toPath()), "ISO-8859-1")
            .replaceAll("(?m)^HTMLservicePort.*$", "HTMLservicePort = " + port)
            + "TuneDFcontrol = scantime:2\nTuneSNMPcontrol = scantime:2\nTuneSWcontrol = scantime:2\n";
        Files.write(config.toPath(), text.getBytes("ISO-8859-1"));

        String log = run(dir, 40000, "PollControl THREAD FAILED", "HitDFmon.config");
        assertTrue(log, log.contains("Created PollControl Thread [DCTL]") && log.contains("Created PollControl Thread [SCTL]")
            && log.contains("Created PollControl Thread [WCTL]"));
        assertTrue(log, log.contains("Starting Device: SW1"));
        assertTrue(log, log.contains("PollControl THREAD FAILED: java.lang.IllegalStateException: No valid license"));
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A poll thread with nothing to do reports idle; its slot is not offered again until it has died. */
    @Test(timeout = 30000)
    public void idlePollThreadLeavesItsSlot() throws Exception {
        File dir = Files.createTempDirectory("dfidle").toFile();
        Config.loadDefaults();
        Config.loadConfigFile(new File(dir, "HitDFmon.config").getPath());
        Config.ensureConfigFile();
        Config.getItem("DFFileStore").setValue(new File(dir, "DFFILE.STORE").getPath());
        Config.getItem("LogNameTemplate").setValue(new File(dir, "MonLog").getPath());
        DataStore.initialise(false);

        Constructor c = PollControl.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        PollControl control = (PollControl) c.newInstance("WCTL");
        PollState[] slots = (PollState[]) field(control, "pollSlots");
        java.lang.reflect.Method handle = PollControl.class.getDeclaredMethod("handleCommand", PollState.class);
        handle.setAccessible(true);
        for (int i = 1; i <= 2; i++) {
            DevicePoll poll = new DevicePoll(i);
            poll.controller = control;
            poll.threadName = "SW0" + i;
            poll.scanTime = 1; // idle after 3 s
            slots[i] = new PollState(poll, 2);
        }
        // the idle notice: the thread is told to die and its slot is not offered (2) meanwhile
        handle.invoke(control, new PollState(slots[1].pollThread, 2));
        assertEquals(5, slots[1].state);
        // the idle timer of a running poll thread, then its end
        DevicePoll poll = slots[2].pollThread;
        poll.start();
        while (poll.threadId.isAlive())
            Thread.sleep(100);
        for (int i = 0; i < 50 && slots[2].state != 4; i++)
            Thread.sleep(100);
        assertEquals(4, slots[2].state); // dead: the next device gets a new thread
        assertNull(slots[2].pollThread);

        Field running = PollControl.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(control, false);
        LinkedList queue = (LinkedList) field(control, "commandQueue");
        synchronized (queue) {
            queue.notify();
        }
    }
}
