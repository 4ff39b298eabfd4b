/*
 * Callbacks that a connection reports to: when it connects, changes status, receives data,
 * disconnects, hits errors, or is ready to send.
 */
package TalvoLio;

public interface ConnectionListener {
    public void fireConnected(int statusCode, String description);

    public void fireConnectionStatus(
      String connectionEvent,
      int statusCode,
      String description);

    public void fireDataIn(
      byte[] text,
      boolean EOL);

    public void fireDisconnected(
      int statusCode,
      String description);

    public void fireError(
      int errorCode,
      String description);

    public void fireReadyToSend();
}
