package TalvoLio;

/**
 * Error raised by the hash and cipher classes; unchecked like XmlException, with code 10285
 * (CertificateStoreException.cryptoError).
 */
public class CryptoException extends XmlException {

  /**
   * Every crypto error carries this one code; only the message differs.
   */
  public CryptoException(String message) {
    super(CertificateStoreException.cryptoError, message);
  }
}
