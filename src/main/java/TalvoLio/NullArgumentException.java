package TalvoLio;

/**
 * Thrown when a required argument is null; names the argument.
 */
public class NullArgumentException extends IllegalArgumentException {

  public NullArgumentException(String argumentName) {
    // For example: "Argument data must not be null."
    super("Argument " + argumentName + " must not be null.");
  }
}
