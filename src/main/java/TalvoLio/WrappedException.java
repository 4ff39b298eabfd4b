package TalvoLio;

/**
 * An XmlException that carries a Throwable thrown by a listener; getCause() returns it.
 */
public class WrappedException extends XmlException {

  public WrappedException(Throwable t) {
    super(t);
  }
}
