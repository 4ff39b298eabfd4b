package TalvoLio;

/**
 * Root of the network engines: the shared lock, the last error, the settings fallback and the
 * text codec. The engines store an error with reportError/setError and fire it with recordError.
 */
public class ClientBase extends FlagsField {

  public static final byte[] EMPTY_BYTES = SharedConstants.EMPTY_BYTES;
  /**
   * This is the same array as EMPTY_BYTES under a second name.
   */
  public static final byte[] emptyBytes = EMPTY_BYTES;
  public static final byte[] CRLF_BYTES = SharedConstants.CRLF_BYTES;
  public static final byte[] DOUBLE_CRLF_BYTES = SharedConstants.DOUBLE_CRLF_BYTES;
  /** The line terminator of the line protocols. */
  public static final byte[] EOL_BYTES = CRLF_BYTES;
  /**
   * EOL_BYTES, LINE_END and CRLF_BYTES all refer to one array.
   */
  public static final byte[] LINE_END = CRLF_BYTES;
  /** Largest line accepted in a proxy CONNECT reply. */
  public static final int CONNECT_STATE_SIZE = 2048;

  /** Set by the components while they apply their defaults. */
  public boolean initializing = false;

  /** Converts text to and from the bytes sent on the wire. */
  public TextCodec codec = new TextCodec();

  public ClientBase(Object lock) {
    super(lock);
  }

  /**
   * Stores an error of the socket layer. null (a stream that simply ended) keeps the error already
   * stored, so a close cannot wipe out the error that caused it; reportError(null) clears.
   */
  public void setError(XmlException e) {
    if (e != null) lastError = e;
  }

  /** Stores the error as lastError; null clears it. */
  public void reportError(Exception e) {
    setLastError(e);
  }

  /**
   * This overload stores an XmlException the same way as the Exception overload.
   */
  public void reportError(XmlException e) {
    setLastError(e);
  }

  /** Fires the Error event for the error. */
  public void recordError(XmlException e) {
    // This only fires the event and does not store the error. A null error fires nothing.
    if (e != null) fireError(e.code, e.getMessage());
  }

  /** Throws the stored error, if any. */
  public void checkStatus() throws XmlException {
    checkLastError();
  }

  /**
   * Same check as checkStatus. It throws the stored error when a request ends.
   */
  public void finishRequest() throws XmlException {
    checkLastError();
  }
}
