package TalvoLio;

import java.util.Vector;

/**
 * Queues the callbacks that FirewallControl raises on other threads, so that they run on its
 * master thread. The raising thread waits until the queue is idle (see waitForIdle).
 */
public class ThreadDispatcher {
  private final FirewallControl owner;
  /**
   * queue and running are read and changed only while holding owner.lock.
   */
  private Vector queue = new Vector();
  private boolean running = false;

  public ThreadDispatcher(FirewallControl owner) {
    this.owner = owner;
  }

  private void enqueue(Object[] call) {
    synchronized(owner.lock) {
      queue.addElement(call);
      // Wakes the threads waiting on the lock so they see the new call.
      owner.lock.notifyAll();
    }
  }

  public void dispatchStatus(String message) {
    enqueue(new Object[] {"status", message});
  }

  public void dispatchData(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    // accept is passed as the same array, so the raising thread sees what onFilterData stores in
    // accept[0].
    enqueue(new Object[] {"data", certEncoded, certSubject, certIssuer, status, accept});
  }

  public void dispatchSslHandshake(XmlException e, Object session, Object providerObject) {
    enqueue(new Object[] {"ssl", e, session, providerObject});
  }

  public void dispatchStatusError(String value, XmlException e) {
    enqueue(new Object[] {"statusError", value, e});
  }

  public void dispatchConnected(XmlException e) {
    enqueue(new Object[] {"connected", e});
  }

  public void dispatchDisconnected(XmlException e) {
    enqueue(new Object[] {"disconnected", e});
  }

  /** True when no call is queued or running. */
  public boolean isIdle() {
    synchronized(owner.lock) {
      return queue.isEmpty() && !running;
    }
  }

  /** Runs the queued calls on the current thread; the owner then takes them as its own. */
  public void release() {
    while(true) {
      Object[] call;
      synchronized(owner.lock) {
        // While a call runs, a nested or second release returns at once, so calls run one at a
        // time and in queued order.
        if(running || queue.isEmpty()) return;
        call = (Object[])queue.elementAt(0);
        queue.removeElementAt(0);
        running = true;
      }
      try {
        run(call);
      }
      finally {
        synchronized(owner.lock) {
          running = false;
          owner.lock.notifyAll();
        }
      }
    }
  }

  private void run(Object[] c) {
    String kind = (String)c[0];
    // An unknown kind is ignored.
    if(kind.equals("status"))
      owner.dispatchLog((String)c[1]);
    else if(kind.equals("data"))
      owner.onFilterData((byte[])c[1], (String)c[2], (String)c[3], (String)c[4], (boolean[])c[5]);
    else if(kind.equals("ssl"))
      owner.onSslHandshake((XmlException)c[1], c[2], c[3]);
    else if(kind.equals("statusError"))
      owner.reportStatus((String)c[1], (XmlException)c[2]);
    else if(kind.equals("connected"))
      owner.onConnected((XmlException)c[1]);
    else if(kind.equals("disconnected"))
      owner.onDisconnected((XmlException)c[1]);
  }
}
