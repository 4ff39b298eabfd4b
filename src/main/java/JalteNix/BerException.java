package JalteNix;

/**
 * Base of the engine's errors: a numeric code and a text. Subclasses fill in message lazily.
 */
public class BerException extends Exception {
    /**
     * errorCode and code always receive the same value from the constructors.
     */
    public int errorCode;
    public int code;
    protected String message;

    public BerException() {
        this(0, null);
    }

    public BerException(String message) {
        this(0, message);
    }

    public BerException(int code) {
        this(code, null);
    }

    public BerException(int code, String message) {
        this.errorCode = code;
        this.code = code;
        this.message = message;
    }

    /**
     * Wraps a JDK failure (crypto, I/O); its text becomes the message.
     */
    public BerException(Throwable cause) {
        this(0, null);
        initCause(cause);
    }

    /**
     * The cause's toString is built once and cached in message, so a null message with a cause
     * gives the same text on every later call.
     */
    public String getMessage() {
        if (message == null && getCause() != null) {
            message = getCause().toString();
        }
        return message;
    }
}
