package TalvoLio;

/**
 * Thrown when the XML component's listener throws; keeps the listener's Throwable as the cause.
 */
public class XmlRuntimeException extends WrappedException {

  public XmlRuntimeException(Throwable t) {
    super(t);
  }
}
