/*
 * Declares the platform-dependent operations the program routes through one object: socket and
 * datagram settings, multicast sockets, AWT event posting and queue swapping, and file and text
 * helpers. Only signatures are given, so each implementation decides how these calls map onto the
 * running Java runtime.
 */
package TalvoLio;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 *  This interface abstracts some of the calls that require the JRE.
 */
public interface PlatformServices {
    /**
     * Socket options are read and written through getter and setter pairs that take the socket as
     * an argument and report failures as SocketException.
     */
    public boolean isOpen(DatagramSocket socket);
    public void setSocketTimeout(Socket socket, int timeout) throws SocketException;
    public int getSocketTimeout(Socket socket) throws SocketException;
    public void setReceiveBufferSize(Socket socket, int size) throws SocketException;
    public int getReceiveBufferSize(Socket socket) throws SocketException;
    public DatagramSocket openDatagramSocket(InetAddress localAddress, int localPort, boolean isMulticast) throws IOException;
    /**
     * connectDatagramSocket declares only unchecked exceptions, unlike the opening methods, which
     * throw IOException.
     */
    public void connectDatagramSocket(DatagramSocket socket, InetAddress remoteAddress, int remotePort) throws SecurityException, IllegalArgumentException;
    public void setDatagramTimeout(DatagramSocket socket, int timeout) throws SocketException;
    public int getDatagramTimeout(DatagramSocket socket) throws SocketException;
    public void setDatagramBufferSize(DatagramSocket socket, int size) throws SocketException;
    public int getDatagramBufferSize(DatagramSocket socket) throws SocketException;
    public MulticastSocket openMulticastSocket(InetAddress address, int port, boolean headless) throws IOException;
    public void setMulticastTtl(MulticastSocket socket, int ttl) throws IOException;
    public int getMulticastTtl(MulticastSocket socket) throws IOException;
    public void setPacketData(DatagramPacket packet, byte[] data, int offset, int length);
    /**
     * Event methods use java.awt types; createEvent builds an AWTEvent from any object, and
     * swapEventQueue is given both the new and the old queue.
     */
    public void postEvent(AWTEvent event);
    public AWTEvent createEvent(Object node);
    public boolean isHeadless();
    public void swapEventQueue(EventQueue newQueue, EventQueue oldQueue);
    /**
     * getHomeDirectory and resolveFile report failures as XmlException, while the text-reading,
     * random-access and temporary-file methods throw IOException.
     */
    public File getHomeDirectory() throws XmlException;
    public File resolveFile(String path) throws XmlException;
    public String readTextFile(String filename) throws IOException;
    public String substituteText(String text, String text2Replace, String replacingText);
    public File[] listRoots();
    public RandomAccessFile openRandomAccess(String path, long length) throws IOException;
    public void setSendBufferSize(Socket socket, int size) throws SocketException;
    public int getSendBufferSize(Socket socket) throws SocketException;
    public File createTempFile(String dir) throws IOException;
}
