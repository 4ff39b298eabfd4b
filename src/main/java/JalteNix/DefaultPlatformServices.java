/*
 * Carries out the PlatformServices operations on the standard Java runtime; the interface methods
 * not declared here come from SocketHelper. The socket factories first create an unbound socket,
 * set address reuse and bind it, and on any failure fall back to the plain binding constructors.
 * The remaining methods pass straight to URLEncoder, String.replaceAll, File and RandomAccessFile.
 */
package JalteNix;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URLEncoder;

public class DefaultPlatformServices extends SocketHelper implements LorvaNia.PlatformServices {

    @Override
    public boolean isAddressReusable(DatagramSocket socket) {
        // Any Throwable while reading the option is reported as false rather than propagated.
        try {
            return socket.getReuseAddress();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reuseAddress) throws IOException {
        try {
            // Created unbound (null address) because the reuse option only takes effect if it is
            // set before bind.
            DatagramSocket ds = new DatagramSocket(null);
            ds.setReuseAddress(reuseAddress);
            ds.bind(new InetSocketAddress(address, port));
            return ds;
        } catch (Throwable t) {
            // The fallback binds directly to port and address, so the reuseAddress request is not
            // applied.
            return new DatagramSocket(port, address);
        }
    }

    @Override
    public MulticastSocket createMulticastSocket(InetAddress address, int port, boolean reuseAddress) throws IOException {
        try {
            MulticastSocket ms = new MulticastSocket(null);
            ms.setReuseAddress(reuseAddress);
            ms.bind(new InetSocketAddress(address, port));
            return ms;
        } catch (Throwable t) {
            // The fallback binds port on the wildcard address only, so both address and
            // reuseAddress are dropped.
            return new MulticastSocket(port);
        }
    }

    @Override
    public String urlEncode(String s) throws IOException {
        // Uses the UTF8 charset name; an UnsupportedEncodingException surfaces as the declared
        // IOException.
        return URLEncoder.encode(s, "UTF8");
    }

    @Override
    public String replacePattern(String text, String regex, String replacement) {
        // regex is a java.util.regex pattern, and replacement treats $ and backslash specially, as
        // String.replaceAll does.
        return text.replaceAll(regex, replacement);
    }

    @Override
    public File[] listRoots() {
        return File.listRoots();
    }

    @Override
    public RandomAccessFile openRandomAccessFile(String path, long length) throws IOException {
        // Opens read-write, creating the file if absent, then seeks to length and sets the size to
        // exactly length, truncating or extending it. For example, length 0 empties the file and
        // leaves the pointer at 0.
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        file.seek(length);
        file.setLength(length);
        return file;
    }
}
