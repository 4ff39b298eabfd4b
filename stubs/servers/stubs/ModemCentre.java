/*
 * Stand-in for a modem and the receiving centre behind it (a test double, not the real equipment).
 * It sits on one end of a socat pty pair (the monitor's serial port is the other end) and plays the
 * dial-up dialogue: every AT line is answered "OK", a dial line (ATD...) "CONNECT" (or "NO CARRIER"
 * while answer is false); after the call type byte the centre is master and sends its frames
 * EA DB 00 CMD LEN_H LEN_L params XOR: logon (BE EF 2D), terminal id, size of the file, block reads
 * of it, logoff. Then the hang-up ("+++", ATH0) is answered "OK". What it got is kept for the test.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

public class ModemCentre implements Runnable
{
    public final List lines = new Vector();     // modem command lines received
    public volatile int callType = -1;          // 0x9A periodic, 0x9B incident
    public volatile String terminalId;
    public volatile byte[] received;            // the file read by the centre
    public volatile boolean loggedOff;

    private final String path;
    private final String fileName;
    public volatile boolean answer;             // false: the call is not answered
    private InputStream in;
    private OutputStream out;

    /** ptyPath: this end of the pair; fileName: the file the centre asks for; answer: false = no carrier */
    public ModemCentre(String ptyPath, String fileName, boolean answer)
    {
        this.path = ptyPath;
        this.fileName = fileName;
        this.answer = answer;
    }

    public void start() throws IOException
    {
        out = new FileOutputStream(path);
        in = new FileInputStream(path);
        Thread t = new Thread(this, "modem stand-in");
        t.setDaemon(true);
        t.start();
    }

    public void run()
    {
        try {
            while(true) {
                String line = readLine();
                lines.add(line);
                if(line.toUpperCase().startsWith("ATD")) {
                    if(!answer) {
                        write("\r\nNO CARRIER\r\n".getBytes());
                        continue;
                    }
                    write("\r\nCONNECT 57600\r\n".getBytes());
                    centre();
                } else {
                    // No command is echoed, and every other line, AT or not, gets OK; a
                    // Hayes-compatible modem echoes by default and answers ERROR to an unknown
                    // command.
                    write("\r\nOK\r\n".getBytes());
                }
            }
        } catch(IOException ex) {
            // the port was closed
        }
    }

    private void centre() throws IOException
    {
        callType = in.read();
        if(frame(0x10, new byte[] {(byte)0xBE, (byte)0xEF, 0x2D})[0] != 0x33)
            return;
        terminalId = new String(frame(0x1B, new byte[0]), "ISO-8859-1").trim();
        byte[] name = fileName.getBytes("ISO-8859-1");
        byte[] p = new byte[name.length + 1];
        p[0] = (byte)name.length;
        System.arraycopy(name, 0, p, 1, name.length);
        byte[] r = frame(0x8D, p);
        if(r[0] == 1) {
            int size = ((r[1] & 0xff) << 16) | ((r[2] & 0xff) << 8) | (r[3] & 0xff);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for(int block = 0; block * 1024 < size; block++) {
                int len = Math.min(1024, size - block * 1024);
                byte[] q = new byte[56];
                q[0] = 4;                           // block size 1024
                q[2] = (byte)(block >> 8);
                q[3] = (byte)block;
                q[4] = (byte)(len >> 8);
                q[5] = (byte)len;
                System.arraycopy(name, 0, q, 6, name.length);
                r = frame(0x8C, q);
                if(r[0] != 1)
                    break;
                file.write(r, 1, len);
            }
            received = file.toByteArray();
        }
        frame(0x11, new byte[0]);
        loggedOff = true;
    }

    /** Sends one command frame and returns the parameters of the reply (checked). */
    private byte[] frame(int cmd, byte[] params) throws IOException
    {
        byte[] f = new byte[params.length + 7];
        f[0] = (byte)0xEA;
        f[1] = (byte)0xDB;
        f[3] = (byte)cmd;
        f[4] = (byte)(params.length >> 8);
        f[5] = (byte)params.length;
        System.arraycopy(params, 0, f, 6, params.length);
        for(int i = 0; i < f.length - 1; i++)
            f[f.length - 1] ^= f[i];
        write(f);
        byte[] head = readBytes(6);
        if((head[0] & 0xff) != 0xEA || (head[1] & 0xff) != 0xDB || head[3] != (byte)cmd)
            throw new IOException("bad reply header");
        byte[] reply = readBytes(((head[4] & 0xff) << 8) | (head[5] & 0xff));
        byte x = 0;
        for(int i = 0; i < 6; i++)
            x ^= head[i];
        for(int i = 0; i < reply.length; i++)
            x ^= reply[i];
        if(readBytes(1)[0] != x)
            throw new IOException("bad reply checksum");
        return reply;
    }

    private String readLine() throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int c;
        while((c = in.read()) != '\n') {
            if(c < 0)
                throw new IOException("closed");
            if(c != '\r')
                sb.append((char)c);
        }
        return sb.toString();
    }

    private byte[] readBytes(int n) throws IOException
    {
        byte[] b = new byte[n];
        for(int i = 0; i < n; ) {
            int k = in.read(b, i, n - i);
            if(k < 0)
                throw new IOException("closed");
            i += k;
        }
        return b;
    }

    private void write(byte[] b) throws IOException
    {
        out.write(b);
        out.flush();
    }
}
