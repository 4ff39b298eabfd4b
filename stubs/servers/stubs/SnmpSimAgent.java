package stubs;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

/**
 * Stand-in for SNMP devices: Debian's snmpsim (apt package snmpsim) on 127.0.0.1 on a free port,
 * serving the .snmprec files of stubs/snmp/ (the community is the file name: "brocade", "cisco").
 */
public class SnmpSimAgent {
    public final int port;
    private final File dir;
    private final Process process;

    public SnmpSimAgent() throws Exception {
        DatagramSocket s = new DatagramSocket(0);
        port = s.getLocalPort();
        s.close();
        dir = Files.createTempDirectory("snmpsim").toFile();
        Files.setPosixFilePermissions(dir.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rwxrwxrwx"));
        // Real devices answer SNMP on UDP port 161, but this agent listens only on loopback, at
        // the free port found above.
        ProcessBuilder pb = new ProcessBuilder("snmpsimd", "--data-dir=" + new File("stubs/snmp").getAbsolutePath(),
            "--agent-udpv4-endpoint=127.0.0.1:" + port, "--cache-dir=" + dir.getPath(), "--logging-method=null");
        if ("root".equals(System.getProperty("user.name"))) {
            pb.command().add("--process-user=nobody");
            pb.command().add("--process-group=nogroup");
        }
        process = pb.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        // ready once it answers a get
        for (int i = 0; i < 100; i++) {
            Process p = new ProcessBuilder("snmpget", "-v1", "-cbrocade", "-t1", "-r0", "127.0.0.1:" + port, "1.3.6.1.2.1.1.5.0")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() == 0)
                return;
            if (!process.isAlive())
                break;
        }
        throw new IllegalStateException("snmpsimd did not start: " + new String(Files.readAllBytes(new File(dir, "out.txt").toPath())));
    }

    public void stop() throws Exception {
        process.destroy();
        process.waitFor();
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }
}
