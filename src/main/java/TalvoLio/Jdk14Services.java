package TalvoLio;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * The JRE calls of the engines, as available from JDK 1.4 on.
 */
public class Jdk14Services implements PlatformServices {

  public boolean isOpen(DatagramSocket socket) {
    return socket != null && !socket.isClosed();
  }

  public void setSocketTimeout(Socket socket, int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
  }

  public int getSocketTimeout(Socket socket) throws SocketException {
    return socket.getSoTimeout();
  }

  public void setReceiveBufferSize(Socket socket, int size) throws SocketException {
    socket.setReceiveBufferSize(size);
  }

  public int getReceiveBufferSize(Socket socket) throws SocketException {
    return socket.getReceiveBufferSize();
  }

  public void setSendBufferSize(Socket socket, int size) throws SocketException {
    socket.setSendBufferSize(size);
  }

  public int getSendBufferSize(Socket socket) throws SocketException {
    return socket.getSendBufferSize();
  }

  public DatagramSocket openDatagramSocket(InetAddress localAddress, int localPort, boolean isMulticast) throws IOException {
    // Created unbound so that reuse can be set before bind.
    DatagramSocket ds = isMulticast ? new MulticastSocket(null) : new DatagramSocket(null);
    // Address reuse is enabled only for multicast sockets.
    ds.setReuseAddress(isMulticast);
    // A null address binds the wildcard address, and port 0 picks a free port.
    ds.bind(new InetSocketAddress(localAddress, localPort));
    return ds;
  }

  public void connectDatagramSocket(DatagramSocket socket, InetAddress remoteAddress, int remotePort) {
    socket.connect(remoteAddress, remotePort);
  }

  public void setDatagramTimeout(DatagramSocket socket, int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
  }

  public int getDatagramTimeout(DatagramSocket socket) throws SocketException {
    return socket.getSoTimeout();
  }

  public void setDatagramBufferSize(DatagramSocket socket, int size) throws SocketException {
    socket.setReceiveBufferSize(size);
    // Both buffers get the same size; the getter reports the receive size only.
    socket.setSendBufferSize(size);
  }

  public int getDatagramBufferSize(DatagramSocket socket) throws SocketException {
    return socket.getReceiveBufferSize();
  }

  public MulticastSocket openMulticastSocket(InetAddress address, int port, boolean headless) throws IOException {
    MulticastSocket ms = new MulticastSocket(null);
    // Reuse is set before bind so several sockets can join on the same port.
    ms.setReuseAddress(true);
    ms.bind(new InetSocketAddress(address, port));
    return ms;
  }

  public void setMulticastTtl(MulticastSocket socket, int ttl) throws IOException {
    socket.setTimeToLive(ttl);
  }

  public int getMulticastTtl(MulticastSocket socket) throws IOException {
    return socket.getTimeToLive();
  }

  public void setPacketData(DatagramPacket packet, byte[] data, int offset, int length) {
    packet.setData(data, offset, length);
  }

  public void postEvent(AWTEvent event) {
    // Runs dispatch on the calling thread. Events that are not ActiveEvent are not delivered.
    if(event instanceof ActiveEvent) ((ActiveEvent)event).dispatch();
  }

  /** An event that does nothing when dispatched; posting it wakes the event thread. */
  public AWTEvent createEvent(Object node) {
    return new WakeEvent(node);
  }

  public boolean isHeadless() {
    return GraphicsEnvironment.isHeadless();
  }

  /** Pushes the new queue on top of the current one. */
  public void swapEventQueue(EventQueue current, EventQueue replacement) {
    current.push(replacement);
  }

  public File getHomeDirectory() throws XmlException {
    // Falls back to the working directory when user.home is unset.
    return new File(System.getProperty("user.home", "."));
  }

  public File resolveFile(String path) throws XmlException {
    // A relative path is resolved against the working directory.
    return new File(path).getAbsoluteFile();
  }

  public String readTextFile(String filename) throws IOException {
    FileInputStream in = new FileInputStream(filename);
    try {
      byte[] b = in.readAllBytes();
      // Decoded with the platform default charset.
      return new String(b);
    }
    finally {
      in.close();
    }
  }

  public String substituteText(String text, String text2Replace, String replacingText) {
    // text2Replace is a regular expression, and $ and \ in replacingText are special.
    return text.replaceAll(text2Replace, replacingText);
  }

  public File[] listRoots() {
    return File.listRoots();
  }

  /** Opens the file read-write; it is cut to length bytes and positioned at its end. */
  public RandomAccessFile openRandomAccess(String path, long length) throws IOException {
    RandomAccessFile file = new RandomAccessFile(path, "rw");
    // setLength truncates or extends the file to length, and the pointer ends at length either
    // way.
    file.seek(length);
    file.setLength(length);
    return file;
  }

  /** A new empty temporary file in dir (the system temporary folder when dir is empty). */
  public File createTempFile(String dir) throws IOException {
    // The prefix "tmp" meets createTempFile's three-character minimum. A null directory selects
    // the system temporary folder.
    return File.createTempFile("tmp", ".tmp", dir == null || dir.length() == 0 ? null : new File(dir));
  }

  private static class WakeEvent extends AWTEvent implements ActiveEvent {
    WakeEvent(Object source) {
      // Event id 0 is passed to AWTEvent.
      super(source, 0);
    }
    public void dispatch() {}
  }
}
