/*
 * Client base that blocks its caller in short, bounded waits on the lock and, when a GUI is
 * available, pumps AWT events so the interface keeps working during the wait. A static initializer
 * derives a JDK level from java.version and installs a matching PlatformServices bridge. The first
 * GUI wait only installs a DispatchingEventQueue in place of the system queue. Later waits drain
 * pending events on the dispatch thread or post a wake-up event. Deadlines are built from
 * lastTimestamp, timeoutMode and timeoutMillis, and pushThread and popThread keep a stack of
 * master threads.
 */
package TalvoLio;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.Vector;

public class EventLoopClient extends ClientBase implements WaitableClient {

  public FlaggedInt eventHandler = null;
  public int timeoutMode = 0;
  public long lastTimestamp = 0L;
  public boolean absoluteTimeout = false;
  public int timeoutMillis = 1000;
  public Thread masterThread = null;
  private Vector threadStack = new Vector();
  public boolean synchronizeEvents = false;
  public boolean useMasterThread = true;
  public boolean guiAvailable = false;

  /**
   * Shared by all instances: it holds the queue installed by the first GUI wait and is null before
   * that or after DispatchingEventQueue.pop.
   */
  private static EventQueue eventQueue;
  private static Thread eventThread;
  public static PlatformServices eventQueueBridge;
  
  /**
   * The version string is compared lexicographically: "1.1.8" maps to 1, "1.2.2" to 2, "1.3.1" to
   * 3, and "1.4.2" or "1.8.0" map to 4.
   */
  public static int jdkVersion = 1; static {
	  jdkVersion = 1;
	  String version = System.getProperty("java.version", "1.1");
	  if (version.compareTo("1.2") < 0) jdkVersion = 1;
	  else if (version.compareTo("1.3") < 0) jdkVersion = 2;
	  else if (version.compareTo("1.4") < 0) jdkVersion = 3;
	  else if (version.compareTo("1.5") < 0) jdkVersion = 4;
	  else jdkVersion = 4;	  
	  // Runs after jdkVersion is set, so the bridge matches the detected level: level 1 gets
	  // Jdk11Services, levels 2 and 3 get Jdk12Services, and level 4 gets Jdk14Services.
	  initEventBridge(jdkVersion);
  }; 

  public EventLoopClient(Object debugOwner) {
    super(debugOwner);
    try {
      setGuiAvailable(true);
    }
    catch(XmlException e) {}
  }

  /**
   * Prints a message to stderr and returns false when the requested level is above the detected
   * one.
   */
  private static boolean isSupportedJdk(int jdkMajor) {
	  boolean isSupported = jdkMajor <= jdkVersion;
	  if (!isSupported) {
		  System.err.println("Cannot simulate JDK " + jdkMajor + ". Current JDK is " + 
				  System.getProperty("java.version", "unknown") + ".");
	  }
	  return isSupported;
  }
  
  private static void initEventBridge(int in_jdkVersion) {
	  if (isSupportedJdk(in_jdkVersion)) {
		  if (in_jdkVersion<2) {
			  eventQueueBridge = new Jdk11Services();
		  }
		  else if (in_jdkVersion<4) {
			  eventQueueBridge = new Jdk12Services();
		  }
		  else {
			  eventQueueBridge = new Jdk14Services();
		  }			  
	  }
  } 
  
  public void waitForMasterThread() {
    if(useMasterThread) pushThread(SocketUtils.currentThread());
  }

  public void pushThread(Thread t) {
    // Pushing the thread that is already the master stores nothing, so repeated calls do not grow
    // the stack. A null previous master is saved and restored like any other value.
    if(masterThread != t) {
      threadStack.addElement(masterThread);
      masterThread = t;
    }
  }

  public void popThread() {
    // Restores the most recently saved master. With an empty stack the master becomes null.
    if(threadStack.size() > 0) {
      masterThread = (Thread)threadStack.elementAt(threadStack.size() - 1);
      threadStack.removeElementAt(threadStack.size() - 1);
    }
    else {
      masterThread = null;
    }
  }

  /**
   * Works as both getter and setter. A name with a value updates its field and returns an empty
   * string, and a valueless name returns the current value as "true" or "false". Any other name
   * goes to the base class.
   */
  public String getSetting(NameValuePair s) throws XmlException {
    if(s.nameMatches("AbsoluteTimeout")) {
      if(!s.valueless)
        absoluteTimeout = s.asBoolean();
      else {
        StringBuffer returnString = new StringBuffer("");
        returnString.append(absoluteTimeout);
        return returnString.toString();
      }
    }
    else if(s.nameMatches("UseMasterThread")) {
      if(!s.valueless)
        useMasterThread = s.asBoolean();
      else {
        StringBuffer returnString = new StringBuffer("");
        returnString.append(useMasterThread);
        return returnString.toString();
      }
    }
    else if(s.nameMatches("SynchronizeEvents")) {
      if(!s.valueless)
        synchronizeEvents = s.asBoolean();
      else {
        StringBuffer returnString = new StringBuffer("");
        returnString.append(synchronizeEvents);
        return returnString.toString();
      }
    }
    else if(s.nameMatches("TimeoutInMilliseconds")) {
      // This setting is a boolean. True sets the unit to 1 ms and false sets it to 1000 ms, so
      // timeoutMode counts milliseconds or seconds. Reading it reports whether the unit is 1.
      if(!s.valueless)
        timeoutMillis = s.asBoolean() ? 1 : 1000;
      else {
        StringBuffer returnString = new StringBuffer("");
        returnString.append(timeoutMillis == 1);
        return returnString.toString();
      }
    }
    else if(s.nameMatches("GuiAvailable")) {
      if(!s.valueless)
        setGuiAvailable(s.asBoolean());
      else {
        StringBuffer returnString = new StringBuffer("");
        returnString.append(guiAvailable);
        return returnString.toString();
      }
    }
    else {
      return super.getSetting(s);
    }
    return "";
  }

  public void waitFor(int seconds) throws XmlException {
    synchronized(lock) {
      waitEvents(seconds);
    }
  }

  /**
   * Notifies the lock so a thread blocked in waitEvents returns early from its bounded wait.
   */
  public void setTimeoutMode(int newTimeoutMode) {
    synchronized(lock) {
      timeoutMode = newTimeoutMode;
      SocketUtils.notifyLock(lock);
    }
  }

  /**
   * The master thread is claimed first when synchronizeEvents is set. Then the deadline window
   * restarts and the stored error is cleared.
   */
  public void resetState() {
    synchronized(lock) {
      if(synchronizeEvents) waitForMasterThread();
      updateTimestamp();
      lastError = null;
    }
  }

  public void updateTimestamp() {
    // Mode 0 stores 0, which waitRemaining and touch read as "no deadline".
    lastTimestamp = timeoutMode == 0 ? 0L : System.currentTimeMillis();
  }

  public void interruptWait() throws XmlException {
    signalInterrupt();
  }

  /**
   * Records interrupt error 301 and notifies the lock so a blocked waiter returns from its bounded
   * wait.
   */
  public void signalInterrupt() {
    synchronized(lock) {
      setError(new XmlException(301, "Interrupted."));
      SocketUtils.notifyLock(lock);
    }
  }

  public void onInterrupt(boolean b) {
    signalInterrupt();
  }

  public void setGuiAvailable(boolean newGuiAvailable) throws XmlException {
    synchronized(lock) {
      guiAvailable = newGuiAvailable;
    }
  }

  public void touch(int seconds) {
    // Moves the deadline forward on activity, unless timeouts are absolute or no deadline is
    // active.
    if(!absoluteTimeout && lastTimestamp != 0) updateTimestamp();
  }

  public void waitShort() throws XmlException {
    synchronized(lock) {
      // Passes 50, but waitEvents caps each lock wait at 20 ms.
      waitEvents(50);
    }
  }

  public void waitRemaining() throws XmlException {
    synchronized(lock) {
      // Remaining time is lastTimestamp + timeoutMode * timeoutMillis - now. With mode 60, unit
      // 1000 and 59,990 ms elapsed, 10 ms remain. Past the deadline the value turns negative and
      // waitEvents throws timeout 201. With no deadline it asks for 100 ms, which the cap turns
      // into 20.
      waitEvents(lastTimestamp == 0 ? 100 : (int)(lastTimestamp + (timeoutMode * timeoutMillis) - System.currentTimeMillis()));
    }
  }

  public void waitEvents(int timeout) throws XmlException {
    if(timeout < 0) throw new XmlException(201, "Timeout.");

    checkStatus();

    if(guiAvailable) {
      /* the first call only sets up the event queue */
      if(EventLoopClient.eventQueue == null) {
        EventQueue e = null;
        try {
          e = Toolkit.getDefaultToolkit().getSystemEventQueue();
        }
        catch(Throwable t1) {}
        // If the toolkit queue fails or is null, GUI mode is switched off, so later calls skip
        // event pumping until it is enabled again.
        guiAvailable = e != null;
        if(!guiAvailable) return;
        // At level 1 the system queue is used as it is, and events are moved by reposting them
        // through the bridge. Higher levels put a DispatchingEventQueue in the system queue's
        // place through the bridge, first recording the current thread if it is the dispatch
        // thread.
        if (jdkVersion == 1)
          EventLoopClient.eventQueue = e;
        else {
 		  if (EventQueue.isDispatchThread()) EventLoopClient.setEventThread(Thread.currentThread());
          EventLoopClient.eventQueue = new DispatchingEventQueue();
          eventQueueBridge.swapEventQueue(e, EventLoopClient.eventQueue);
        }
        // Returns without waiting on the lock, so the setup call uses up no timeout.
        return;
      }
      if(jdkVersion == 1) {
        // Moves one pending event through the bridge per call and returns at once without waiting.
        // The status is still checked in finally.
        if(eventQueue.peekEvent() != null) {
          try {
            eventQueueBridge.postEvent(eventQueue.getNextEvent());
            return;
          }
          catch(Throwable t2) {}
          finally {
            checkStatus();
          }
        }
      }
      else if(EventLoopClient.getEventThread() != null || EventQueue.isDispatchThread()) {
          try {
            if(eventQueue.peekEvent() != null) {
              while(eventQueue.peekEvent() != null) ((DispatchingEventQueue)eventQueue).dispatchEvent(eventQueue.getNextEvent());
              // After all pending events are dispatched, a nonzero timeout shrinks to 1 ms so
              // control returns quickly. With an empty queue, an event the bridge makes for this
              // client is posted instead.
              if(timeout > 0) timeout = 1;
            }
            else {
              eventQueue.postEvent(eventQueueBridge.createEvent(this));
            }
          }
          catch(Throwable t4) {}
      }
    }

    if(timeout > 0)
      try {
        // Each wait lasts at most 20 ms: a timeout of 50 waits 20 and a timeout of 5 waits 5.
        // lock.wait requires the caller to hold lock.
        lock.wait(timeout > 20 ? 20 : timeout);
      }
      catch(Exception e) {}
    
    checkStatus();
  }

  public static EventQueue setEventQueue(EventQueue queue) {
	  eventQueue = queue;
	  return queue;
  }
  public static Thread getEventThread() {
	  return eventThread;
  }
  
  public static Thread setEventThread(Thread t) {
	  eventThread = t;
	  return t;
  }

  /**
   * Queue pushed over the system queue. dispatchEvent is widened to public so waitEvents can
   * dispatch drained events directly.
   */
  private static class DispatchingEventQueue extends EventQueue {
    public void dispatchEvent(AWTEvent t1) {
      super.dispatchEvent(t1);
    }
    public void push(EventQueue q) {
      // Replacing this queue first pops it, which also clears the static reference, so the next
      // GUI wait installs a queue again.
      pop();
      super.push(q);
    }
    public void pop() {
      super.pop();
      EventLoopClient.setEventQueue((EventQueue)null);
    }
    public AWTEvent getNextEvent() throws InterruptedException {
      // Once the real dispatch thread takes events from this queue, the recorded thread is
      // cleared. From then on waitEvents pumps only when called on the dispatch thread.
      if (EventLoopClient.getEventThread() != null && jdkVersion > 1 && EventQueue.isDispatchThread()) {
        EventLoopClient.setEventThread(null);
      }
      return super.getNextEvent();
    }
  }
}
