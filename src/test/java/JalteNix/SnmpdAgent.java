package JalteNix;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramSocket;
import java.nio.file.Files;

/**
 * Test helper: Debian's snmpd on 127.0.0.1 on a free port, with its own config in a temp dir
 * (community "public", v3 users md5user (MD5 auth, DES priv) and shauser (SHA auth)).
 */
public class SnmpdAgent {
    public final int port;
    private final File dir;
    private final Process process;

    public SnmpdAgent() throws Exception {
        port = freePort();
        dir = Files.createTempDirectory("snmpd").toFile();
        File conf = new File(dir, "snmpd.conf");
        FileWriter w = new FileWriter(conf);
        w.write("agentAddress udp:127.0.0.1:" + port + "\nrocommunity public 127.0.0.1\n"
            + "syslocation Lab 7\nsyscontact ops@localhost\nsysservices 72\n"
            + "createUser md5user MD5 md5password DES despassword\ncreateUser shauser SHA shapassword\n"
            + "rouser md5user auth\nrouser shauser auth\n");
        w.close();
        File log = new File(dir, "snmpd.log");
        ProcessBuilder pb = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-Lf", log.getPath(), "-C", "-c", conf.getPath(), "-p", new File(dir, "pid").getPath());
        pb.environment().put("SNMP_PERSISTENT_DIR", dir.getPath());
        pb.environment().put("MIBS", "");
        pb.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt"));
        process = pb.start(); // fails here when snmpd (apt package snmpd) is missing
        for (int i = 0; i < 100 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("NET-SNMP version")); i++) {
            Thread.sleep(100);
        }
        if (!process.isAlive()) {
            throw new IllegalStateException("snmpd did not start: " + new String(Files.readAllBytes(new File(dir, "out.txt").toPath())));
        }
    }

    public static int freePort() throws Exception {
        DatagramSocket s = new DatagramSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                for (File g : f.listFiles()) {
                    g.delete();
                }
            }
            f.delete();
        }
        dir.delete();
    }
}
