package TalvoLio;

/**
 * SSL events of the connections of ConnectionServer: status lines and client certificates.
 */
public interface DaemonDataListener {
  void onLineReceived(String connectionId, String message);

  /**
   * certEncoded, certSubject and certIssuer describe the client certificate. accept is passed
   * through as received.
   */
  void onDataReceived(String connectionId, byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept);
}
