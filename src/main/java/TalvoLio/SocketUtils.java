package TalvoLio;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Static thread, monitor, socket and table helpers of the network engines.
 */
public class SocketUtils {

  public static Thread currentThread() {
    return Thread.currentThread();
  }

  /** Wakes every thread waiting on o. */
  public static void notifyLock(Object o) {
    synchronized(o) {
      o.notifyAll();
    }
  }

  /** Waits on o for up to ms milliseconds (0 = until woken), releasing its monitor meanwhile. */
  public static void pauseFor(Object o, long ms) {
    synchronized(o) {
      try {
        // Returns on wake-up, timeout or interrupt alike, so callers must recheck what they wait
        // for.
        o.wait(ms);
      }
      catch(InterruptedException e) {}
    }
  }

  /** Lets the threads waiting on o run before the caller goes on waiting. */
  public static void yieldLock(Object o) {
    // Only wakes the waiters; the caller's own wait comes after.
    notifyLock(o);
  }

  public static String remoteAddress(Socket s) {
    return s.getInetAddress().getHostAddress();
  }

  public static int remotePort(Socket s) {
    return s.getPort();
  }

  public static int getLocalPort(ServerSocket s) {
    return s.getLocalPort();
  }

  public static String getLocalHostName() {
    try {
      // Returns the IP address text, not a host name.
      return InetAddress.getLocalHost().getHostAddress();
    }
    catch(Exception e) {
      // The loopback address when the local host cannot be resolved.
      return "127.0.0.1";
    }
  }

  public static Object put(Hashtable t, Object key, Object value) {
    // Returns the previous value, or null; Hashtable rejects null keys and values.
    return t.put(key, value);
  }

  public static Object get(Hashtable t, Object key) {
    return t.get(key);
  }

  public static HashtableEnumerator enumerate(Hashtable t) {
    return new HashtableEnumerator(t);
  }
}
