package TalvoLio;

/**
 * Base of the engines that take settings and report errors: the configuration-string fallback,
 * the error hook and the recorded error.
 */
public class FlagsField extends EngineBase {

  /** The object the engine synchronizes on (the owner or thread context passed in). */
  public Object lock;

  /** Operation timeout in seconds. */
  public int timeout = 60;

  /** The error recorded for the current operation, or null. */
  public XmlException lastError = null;

  public FlagsField(Object lock) {
    // A null owner gets a private lock object, so synchronizing code never locks on null.
    this.lock = lock == null ? new Object() : lock;
  }

  /**
   * Reads or sets a configuration setting; subclasses handle their own names and call this for
   * the rest.
   */
  public String getSetting(NameValuePair setting) throws XmlException {
    // Any name no subclass handled ends here as error 202.
    throw new XmlException(202, "Unknown config setting: " + setting.name + ".");
  }

  /**
   * Reads ("name") or sets ("name=value") a configuration setting.
   */
  public String config(String setting) throws XmlException {
    return getSetting(new NameValuePair(setting));
  }

  /**
   * Reports a non-fatal error through fireError. If the handler throws, that is recorded as
   * lastError and thrown on.
   */
  public void reportError(XmlException ex) throws XmlException {
    try {
      // If the handler returns normally, the error is neither recorded nor thrown.
      fireError(ex.code, ex.getMessage());
    } catch (RuntimeException t) {
      // The handler's exception replaces the reported one and is wrapped unless it is already an
      // XmlException.
      setLastError(t);
      throw lastError;
    }
  }

  /** Error hook; subclasses pass it to their listener. */
  public void fireError(int code, String description) {
  }

  /** Records an error (null clears it); other exceptions are wrapped. */
  public void setLastError(Exception e) {
    // Null clears the recorded error, and an XmlException is kept as it is.
    lastError = (e == null || e instanceof XmlException) ? (XmlException) e : new XmlException(e);
  }

  /** Throws the recorded error, if any. */
  public void checkLastError() throws XmlException {
    if (lastError != null) throw lastError;
  }
}
