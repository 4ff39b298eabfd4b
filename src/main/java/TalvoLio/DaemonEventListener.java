package TalvoLio;

/**
 * Events of ConnectionServer, each naming the connection by its id.
 */
public interface DaemonEventListener {
  /**
   * Raised before any connection id exists, so the peer is named by its address and port.
   */
  void fireConnectionRequest(String remoteAddress, int remotePort, boolean[] accept);

  void fireConnected(String connectionId, int statusCode, String description);

  void fireDataIn(String connectionId, byte[] text, boolean EOL);

  void fireDisconnected(String connectionId, int statusCode, String description);

  void fireReadyToSend(String connectionId);

  /**
   * Carries no connection id.
   */
  void fireError(int errorCode, String description);
}
