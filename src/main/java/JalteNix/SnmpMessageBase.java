package JalteNix;

/**
 * Common base of the engine and its messages: the timeout in seconds, the pending error and the
 * lock that the engine and all its messages share.
 */
public class SnmpMessageBase {
    public static Object defaultContext = new Object();
    public int timeout;
    public BerException error;
    public boolean initializing;
    /**
     * The engine and every packet it creates share this object. SnmpPacket synchronizes and waits
     * on it.
     */
    public Object lock;

    public SnmpMessageBase(Object lock) {
        this.lock = lock;
    }

    public void reset() throws BerException {
        error = null;
    }

    public void setError(BerException e) {
        error = e;
    }
}
