package TalvoLio;

/**
 * Raised when a code table cannot be built.
 */
public class CodingException extends Exception {

    /**
     * This is a checked exception, so code that builds a table must catch or declare it.
     */
    public CodingException(String message) {
        super(message);
    }
}
