package TalvoLio;

/**
 * Error raised by the block ciphers. A CryptoException, so callers catching that see it too.
 */
public class CipherException extends CryptoException {

  /**
   * Carries only a message, with no error code.
   */
  public CipherException(String message) {
    super(message);
  }
}
