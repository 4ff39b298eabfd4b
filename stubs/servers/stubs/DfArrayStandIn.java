package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * STAND-IN, NOT PART OF THE PROGRAM: a DF disk array for the tests (test source root, not
 * shipped). It speaks the monitor's array TCP protocol (start request, CDB send,
 * data-in, status, quit; strict ping-pong) and builds its INQUIRY and MODE SENSE pages 0x33, 0x30,
 * 0x3A, 0x3E from its own small model: product (DF700, DF600 or DF800 page layout; DF800 with
 * session flags for its large pages), controller mode / family,
 * serial, drive units, and faults it can be told to raise (a failed drive, a controller alarm).
 * On the same port it answers HTTP GETs (first byte 'G') with the simple-trace fetch:
 * DF700 /strc_start, /strc_status, /strc_file; DF600 /normal/ssa/smpl_trc_dec.htm, _exe.htm and
 * /normal/cga/GetTrace.cgi/0/SMPL.
 */
public class DfArrayStandIn implements Runnable {
    // the array model
    public volatile String product = "DF700";
    public volatile String serial = "87654321";
    public volatile int mode = 1;                 // body[3]: 0 M, 1 H (dual controller), 2 S, 4 XS
    public volatile int units = 2;                // drive units, 15 drives each
    public volatile int failedDrive = -1;         // unit * 15 + hdu of a failed drive, -1 none
    public volatile boolean controllerAlarm;      // overall status byte 0xE0
    // protocol behaviour for error cases
    public volatile int badReply;                 // if set, answers the start request with this opcode
    public volatile int checkConditionPage = -1;  // answers CHECK CONDITION after this page
    public volatile int shortPage = -1;           // sends only the first 1000 bytes of this page
    public volatile int sessionFlags;             // 1: 20-byte CDBs, 2: 6-byte data header (DF800)
    /** CDB opcode and page of each command received, e.g. "5A/33", "12/00", "03/00"; HTTP paths. */
    public final Vector requests = new Vector();

    private final ServerSocket server;

    public DfArrayStandIn() throws Exception {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, "df-array-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws Exception {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                new Thread() { public void run() { serve(s); } }.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    void serve(Socket s) {
        try {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] msg = read(in);
            if (msg.length > 0 && msg[0] == 'G')
                http(new String(msg, "ISO-8859-1"), out);
            else if (msg.length > 0 && (msg[0] & 0xff) == 0x91)
                session(in, out);
        } catch (Exception e) {
            // the client went away
        } finally {
            try { s.close(); } catch (Exception e) { }
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        byte[] buf = new byte[4096];
        int n = in.read(buf);
        if (n < 0)
            return new byte[0];
        byte[] r = new byte[n];
        System.arraycopy(buf, 0, r, 0, n);
        return r;
    }

    private static void send(OutputStream out, byte[] b) throws Exception {
        out.write(b);
        out.flush();
    }

    private static byte[] msg(int op, int len) {
        byte[] b = new byte[4 + len];
        b[0] = (byte) op;
        b[2] = (byte) (len >> 8);
        b[3] = (byte) len;
        return b;
    }

    private void session(InputStream in, OutputStream out) throws Exception {
        if (badReply != 0) {
            send(out, msg(badReply, 0));
            return;
        }
        byte[] cdbRequest = { 0x13, 0, 0, 2, 0, (byte) sessionFlags };  // CDB-send request
        int link = (sessionFlags & 1) != 0 ? 19 : 13;
        send(out, cdbRequest);
        while (true) {
            byte[] cdb = read(in);
            if (cdb.length < 6 || cdb[0] != 0x14)
                return;
            int op = cdb[4] & 0xff, page = cdb[6] & 0xff;
            requests.addElement(hex(op) + "/" + hex(page));
            send(out, msg(0x25, 0));                      // param-receive request
            read(in);                                     // 26 prepare
            byte[] data = dataIn(op, page);
            int head = (sessionFlags & 2) != 0 ? 6 : 4;
            byte[] reply = new byte[head + data.length];
            reply[0] = 0x29;
            for (int i = 0, n = data.length; i < head - 2; i++, n >>= 8)
                reply[head - 1 - i] = (byte) n;
            System.arraycopy(data, 0, reply, head, data.length);
            send(out, reply);
            read(in);                                     // 28 received
            send(out, msg(0x35, 0));                      // status-receive request
            read(in);                                     // 36
            byte[] status = new byte[9];                  // 37 00 00 02 00 ...: GOOD
            status[0] = 0x37;
            status[3] = 2;
            if (op == 0x5A && page == checkConditionPage)
                status[4] = 2;                            // CHECK CONDITION
            send(out, status);
            byte[] next = read(in);                       // 38
            if (next.length == 0)
                return;
            send(out, (cdb[link] & 1) != 0 ? cdbRequest : msg(0x99, 0));
            if ((cdb[link] & 1) == 0) {
                read(in);                                 // the client closes
                return;
            }
        }
    }

    private static String hex(int v) {
        String s = Integer.toHexString(v).toUpperCase();
        return s.length() < 2 ? "0" + s : s;
    }

    /** The data-in of a command: INQUIRY data, sense data, or mode header + block descriptor + page. */
    byte[] dataIn(int op, int page) throws Exception {
        if (op == 0x12) {
            // Byte 4, the additional length, stays 0; in SCSI INQUIRY data it counts the bytes
            // after byte 4, which would be 91 here.
            byte[] d = new byte[96];
            put(d, 8, "STANDIN ");
            put(d, 16, (product + "                ").substring(0, 16));
            put(d, 32, serial);
            return d;
        }
        if (op == 0x03) {
            byte[] d = new byte[18];
            d[0] = 0x70;
            d[2] = 0x04;                                  // hardware error
            d[7] = 10;
            return d;
        }
        boolean df6 = product.startsWith("DF600"), df8 = product.startsWith("DF800");  // else DF700
        int family = mode == 0 ? 0 : mode == 1 ? 1 : mode == 2 || mode == 4 ? 2 : 3;  // DF800 M H S/SA other
        int size;
        switch (page) {
            case 0x33: size = df6 ? 992 : df8 ? 7712 : 2864; break;
            case 0x30: size = df6 ? 240 : df8 ? 1960 : 480; break;
            case 0x3A: size = df6 ? 736 : df8 ? new int[] { 5296, 7056, 3536, 10416 }[family]
                    : mode == 1 ? 4696 : 2356; break;
            default: size = df6 ? 10816 : df8 ? new int[] { 103688, 138248, 69128, 259208 }[family] : 21616;
        }
        // The 16 leading bytes (MODE SENSE(10) header and block descriptor) stay zero, so mode
        // data length and block descriptor length read 0; SCSI fills in both.
        byte[] d = new byte[16 + size];
        byte[] body = new byte[size];
        body[0] = (byte) page;
        body[1] = (byte) ((size - 3) >> 8);
        body[2] = (byte) (size - 3);
        if (page == 0x33 && df6) {
            put(body, 96, serial);
            body[176] = (byte) (controllerAlarm ? 0xE0 : 0x00);
        } else if (page == 0x33 && df8) {
            body[3] = (byte) mode;
            put(body, 32, serial);
            body[400] = (byte) (controllerAlarm ? 0xE0 : 0x00);
        } else if (page == 0x33) {
            body[3] = (byte) mode;
            put(body, 8, "ARRAY-SI");
            put(body, 32, serial);
            body[308] = (byte) (controllerAlarm ? 0xE0 : 0x00);
            for (int i = 0; i < units * 15; i++) {            // drive type nibbles, 2 per byte
                int nibble = i == failedDrive ? 0x08 : 0x0D;
                int at = 528 + (i / 15) * 8 + (i % 15) / 2;
                body[at] |= (byte) ((i % 15) % 2 == 0 ? nibble << 4 : nibble);
            }
        }
        System.arraycopy(body, 0, d, 16, size);
        return page == shortPage ? java.util.Arrays.copyOf(d, 1016) : d;
    }

    private static void put(byte[] b, int at, String s) throws Exception {
        byte[] t = s.getBytes("ISO-8859-1");
        System.arraycopy(t, 0, b, at, t.length);
    }

    private void http(String request, OutputStream out) throws Exception {
        String path = request.split(" ")[1];
        requests.addElement(path);
        String body;
        if (path.equals("/strc_start"))
            body = "STATUS: OK\r\nURL: strc_status\r\nMESSAGE: started\r\n";
        else if (path.equals("/strc_status"))
            body = "STATUS: END\r\nURL: strc_file\r\nMESSAGE: done\r\n";
        else if (path.equals("/strc_file") || path.equals("/normal/cga/GetTrace.cgi/0/SMPL"))
            body = "SIMPLE TRACE " + serial + "\r\n";
        else if (path.equals("/normal/ssa/smpl_trc_dec.htm"))
            body = "<html><body>Now Executing</body></html>";
        else if (path.equals("/normal/ssa/smpl_trc_exe.htm"))
            body = "<html><body><input type=\"button\" name=\"btn\" value=\"Download\"></body></html>";
        else
            body = "STATUS: NG\r\nMESSAGE: unknown " + path + "\r\n";
        byte[] b = body.getBytes("ISO-8859-1");
        send(out, ("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n" + body).getBytes("ISO-8859-1"));
    }
}
