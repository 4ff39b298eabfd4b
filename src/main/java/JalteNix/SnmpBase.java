package JalteNix;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * UDP transport of the engine: the socket bound to LocalHost:LocalPort, a thread that hands every
 * received datagram to sendRaw under the lock, and the settings common to the component.
 */
public class SnmpBase extends SnmpMessageBase {
    public Object owner;
    public String remoteHost = "";
    public int remotePort;
    public String localHost = "";
    public int localPort;
    public int packetSize = 8192;
    public boolean acceptData = true;
    public boolean enabled;
    public boolean desktopEdition;
    private boolean addressEnabled;
    private DatagramSocket socket;
    private Thread receiver;

    public SnmpBase(Object runtimeArg, Object owner) {
        super(new Object());
        this.owner = owner;
    }

    public void setAddress(String host) throws BerException {
        remoteHost = ByteStrings.normalize(host);
    }

    /**
     * The remote host as IP text, as datagram sources are given.
     */
    public String getAddress() {
        try {
            return InetAddress.getByName(remoteHost).getHostAddress();
        } catch (IOException e) {
            return remoteHost;
        }
    }

    public void setTimeWindowValue(int port) throws BerException {
        remotePort = port;
    }

    public void setPortOrVersion(int seconds) {
        timeout = seconds;
    }

    public void setPacketSize(int size) throws BerException {
        if (isConnected()) {
            throw new SnmpControlException(112);
        }
        packetSize = size;
    }

    public void setRetryMode(int port) {
        localPort = port;
    }

    public void setEnabled(boolean e) {
        enabled = e;
    }

    public void setDesktopEdition(boolean d) {
        desktopEdition = d;
    }

    public void setAcceptData(boolean a) throws BerException {
        acceptData = a;
    }

    public boolean isConnected() {
        return socket != null;
    }

    public boolean isActive() {
        return isConnected();
    }

    public void setActive(boolean active) throws BerException {
        setAutoRetry(active);
    }

    public void setAutoRetry(boolean active) throws BerException {
        if (!active) {
            Thread stopped;
            synchronized (lock) {
                if (socket != null) {
                    socket.close();
                }
                socket = null;
                // The join happens after the lock is released: the receiver may be blocked waiting
                // for the lock in receive(), and joining while holding it would never return.
                stopped = receiver;
                receiver = null;
            }
            // the local port is free again only once the receiver has left receive()
            if (stopped != null && stopped != Thread.currentThread()) {
                try {
                    stopped.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return;
        }
        synchronized (lock) {
            if (socket != null) {
                return;
            }
            try {
                // An empty localHost binds the wildcard address, so datagrams arrive on every
                // interface at localPort.
                final DatagramSocket s = new DatagramSocket(localHost.length() == 0 ? new InetSocketAddress(localPort) : new InetSocketAddress(localHost, localPort));
                socket = s;
                Thread t = new Thread("SNMP receiver") {
                    public void run() {
                        receive(s);
                    }
                };
                t.setDaemon(true);
                t.start();
                // The receiver cannot hand on a datagram before this line, because handling needs
                // the lock held here.
                receiver = t;
            } catch (IOException e) {
                throw new BerException(e);
            }
        }
    }

    private void receive(DatagramSocket s) {
        // Closing the socket in setAutoRetry makes receive() throw, so the thread ends through the
        // return below.
        while (!s.isClosed()) {
            // A datagram longer than packetSize is cut to packetSize bytes, which is why the size
            // cannot change while bound.
            DatagramPacket dp = new DatagramPacket(new byte[packetSize], packetSize);
            try {
                s.receive(dp);
            } catch (IOException e) {
                return;
            }
            // With acceptData off, datagrams are still read off the socket and dropped rather than
            // queued.
            if (!acceptData) {
                continue;
            }
            synchronized (lock) {
                try {
                    sendRaw(ByteStrings.copyRange(dp.getData(), 0, dp.getLength()), dp.getAddress().getHostAddress(), dp.getPort());
                } catch (RuntimeException e) {
                    // A packet that fails in sendRaw is reported with code 320, and the loop goes
                    // on with the next datagram.
                    onError(320, "Bad packet. " + e);
                }
            }
        }
    }

    /**
     * Handles one incoming datagram (SnmpAgent decodes it); called with the lock held.
     */
    public void sendRaw(byte[] bytes, String address, int port) {
    }

    public void sendBytes(byte[] bytes) throws BerException {
        if (socket == null) {
            throw new SnmpControlException(109);
        }
        try {
            // remoteHost is resolved again on every send, so a change of address applies to the
            // next datagram.
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(remoteHost), remotePort));
        } catch (IOException e) {
            throw new BerException(e);
        }
    }

    public void setLocalPort(int port) throws BerException {
        if (isConnected()) {
            throw new SnmpControlException(106);
        }
        localPort = port;
    }

    public int getLocalPort() {
        // Once bound, this is the port in use, so a localPort of 0 reports the port the system
        // picked.
        return socket != null ? socket.getLocalPort() : localPort;
    }

    public void setLocalHost(String host) throws BerException {
        if (isConnected()) {
            throw new SnmpControlException(107);
        }
        localHost = ByteStrings.normalize(host);
    }

    public String getLocalHost() {
        return localHost;
    }

    public boolean hasAgentAddress() {
        return addressEnabled;
    }

    public void setAddressEnabled(boolean e) {
        addressEnabled = e;
    }

    public String getAgentAddress() {
        try {
            return socket != null && !socket.getLocalAddress().isAnyLocalAddress() ? socket.getLocalAddress().getHostAddress() : InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            return "0.0.0.0";
        }
    }

    /**
     * Start of an operation: clears the error of the previous one.
     */
    public void checkReady() {
        error = null;
    }

    public void reportError(BerException e) {
        synchronized (lock) {
            error = e;
            // Wakes every thread waiting on the lock so it sees the error; onError then runs
            // outside the lock.
            lock.notifyAll();
        }
        onError(e.code, e.getMessage());
    }

    public void onError(int code, String description) {
    }

    /**
     * Settings of the transport; none here, the engine's are in the subclasses.
     */
    public String getOption(LorvaNia.ConfigEntry f) throws BerException {
        return "";
    }

    public String config(String setting) throws BerException {
        return getOption(new LorvaNia.ConfigEntry(setting));
    }

    /**
     * Datagrams are handled by the receiving thread as they arrive; this only lets it run.
     */
    public void doEvents() throws BerException {
        Thread.yield();
    }
}
