package JalteNix;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * The plain JRE calls of the platform services; DefaultPlatformServices adds the socket, file and
 * text ones.
 */
public abstract class SocketHelper implements LorvaNia.PlatformServices {

    public void setSoTimeout(Socket socket, int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public int getSoTimeout(Socket socket) throws SocketException {
        return socket.getSoTimeout();
    }

    /**
     * A negative linger turns SO_LINGER off. Zero or more turns it on with that many seconds.
     */
    public void setSoLinger(Socket socket, int linger) throws SocketException {
        socket.setSoLinger(linger >= 0, linger);
    }

    /**
     * Returns -1 when lingering is off, so passing the result back to setSoLinger restores the
     * same setting.
     */
    public int getSoLinger(Socket socket) throws SocketException {
        return socket.getSoLinger();
    }

    public void connectSocket(DatagramSocket socket, InetAddress address, int port) {
        socket.connect(address, port);
    }

    public void setReceiveBufferSize(DatagramSocket socket, int size) throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize(DatagramSocket socket) throws SocketException {
        return socket.getReceiveBufferSize();
    }

    public void setSendBufferSize(DatagramSocket socket, int size) throws SocketException {
        socket.setSendBufferSize(size);
    }

    public int getSendBufferSize(DatagramSocket socket) throws SocketException {
        return socket.getSendBufferSize();
    }

    public void setTimeToLive(MulticastSocket socket, int ttl) throws IOException {
        socket.setTimeToLive(ttl);
    }

    public int getTimeToLive(MulticastSocket socket) throws IOException {
        return socket.getTimeToLive();
    }

    public void fillPacket(DatagramPacket packet, byte[] data, int offset, int length) {
        packet.setData(data, offset, length);
    }

    /**
     * An ActiveEvent runs at once on the calling thread instead of going through a queue. Any
     * other event is not run.
     */
    public void postEvent(AWTEvent event) {
        if (event instanceof ActiveEvent) {
            ((ActiveEvent) event).dispatch();
        }
    }

    public AWTEvent createEvent(Object source) {
        return new DispatchableEvent();
    }

    /**
     * False in a headless JVM, which has no display for AWT.
     */
    public boolean isAvailable() {
        return !GraphicsEnvironment.isHeadless();
    }

    /**
     * After the push, events posted to currentQueue are handled by replacementQueue.
     */
    public void swapEventQueue(EventQueue currentQueue, EventQueue replacementQueue) {
        currentQueue.push(replacementQueue);
    }

    /**
     * Falls back to the working directory when user.home is not set.
     */
    public File getHomeDirectory() {
        return new File(System.getProperty("user.home", "."));
    }

    public File getUserFile(String name) {
        return new File(getHomeDirectory(), name);
    }
}
