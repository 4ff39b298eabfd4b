package TalvoLio;

/**
 * Thrown when a mail component's listener throws; keeps the listener's Throwable as the cause.
 */
public class ListenerException extends WrappedException {

  public ListenerException(Throwable t) {
    super(t);
  }
}
