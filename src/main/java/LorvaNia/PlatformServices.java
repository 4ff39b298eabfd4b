/*
 * Declares in one interface the platform-dependent operations on sockets, AWT events and files.
 * These are socket timeout, linger and buffer options, datagram and multicast socket creation with
 * an address-reuse choice, connecting, time-to-live and packet filling. It also covers posting,
 * creating and swapping events, locating home and user files, URL encoding, regex replacement,
 * listing file-system roots, and opening a file at a set length.
 */
package LorvaNia;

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

public interface PlatformServices
{
  public abstract boolean isAddressReusable(DatagramSocket datagramSocket);
  
  public abstract void setSoTimeout(Socket socket, int timeout) throws SocketException;
  
  public abstract int getSoTimeout(Socket socket) throws SocketException;
  
  public abstract void setSoLinger(Socket socket, int linger) throws SocketException;
  
  public abstract int getSoLinger(Socket socket) throws SocketException;
  
  /**
   * DefaultPlatformServices applies reuseAddress before binding and, if that fails, falls back to
   * a plain bound socket without it.
   */
  public abstract DatagramSocket createDatagramSocket(InetAddress address, int port, boolean reuseAddress) throws IOException;
  
  public abstract void connectSocket(DatagramSocket socket, InetAddress address, int port) throws SecurityException, IllegalArgumentException;

  public abstract void setReceiveBufferSize(DatagramSocket socket, int size) throws SocketException;
  
  public abstract int getReceiveBufferSize(DatagramSocket socket) throws SocketException;
  
  public abstract void setSendBufferSize(DatagramSocket socket, int size) throws SocketException;
  
  public abstract int getSendBufferSize(DatagramSocket socket) throws SocketException;
  
  /**
   * In DefaultPlatformServices the fallback binds only port and ignores address.
   */
  public abstract MulticastSocket createMulticastSocket(InetAddress address, int port, boolean reuseAddress) throws IOException;
  
  public abstract void setTimeToLive(MulticastSocket socket, int ttl) throws IOException;

  public abstract int getTimeToLive(MulticastSocket socket) throws IOException;
  
  public abstract void fillPacket(DatagramPacket packet, byte[] data, int offset, int length);
  
  public abstract void postEvent(AWTEvent event);

  public abstract AWTEvent createEvent(Object source);

  public abstract boolean isAvailable();

  public abstract void swapEventQueue(EventQueue currentQueue, EventQueue replacementQueue);

  /**
   * Failures in locating home or user files are reported as Field exceptions.
   */
  public abstract File getHomeDirectory() throws Field;

  public abstract File getUserFile(String name) throws Field;

  public abstract String urlEncode(String text) throws IOException;

  /**
   * In DefaultPlatformServices, regex and replacement follow the String.replaceAll rules.
   */
  public abstract String replacePattern(String text, String regex, String replacement);

  public abstract File[] listRoots();

  /**
   * DefaultPlatformServices opens the file read-write and sizes it to exactly length bytes,
   * leaving the pointer at length.
   */
  public abstract RandomAccessFile openRandomAccessFile(String path, long length) throws IOException;

}
