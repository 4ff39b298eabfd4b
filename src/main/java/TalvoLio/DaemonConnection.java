package TalvoLio;

import java.net.Socket;

/**
 * One accepted connection of ConnectionServer. Its events go to the server with the connection id.
 */
public class DaemonConnection extends FirewallControl {
  private final ConnectionServer server;
  private final Object id;

  public DaemonConnection(ConnectionServer server, Socket socket, Object id) {
    // The accepted socket is the only argument passed to the base.
    super(null, socket, null);
    this.server = server;
    this.id = id;
    // SSL is offered as the server is set up, in server mode
    eventsEnabled = server.dataListener != null;
    // The firewall type and SSL client mode are taken from the server when the connection is made.
    firewallType = server.firewallType;
    sslClientMode = server.sslClientMode;
  }

  /** The id the server keeps this connection under. */
  public String getConnectionId() {
    // A null id gives "null".
    return String.valueOf(id);
  }

  /**
   * Each event is forwarded to the server with this connection's id.
   */
  public void notifyConnected(int statusCode, String description) {
    server.handleConnectResult(id, statusCode, description);
  }

  public void notifyDataIn(byte[] text, boolean EOL) {
    server.onDataIn(id, text, EOL);
  }

  public void notifyDisconnected(int statusCode, String description) {
    server.handleDisconnected(id, statusCode, description);
  }

  public void notifyReadyToSend() {
    server.onReadyToSend(id);
  }

  /**
   * The server receives the connection id with the error.
   */
  public void fireError(int errorCode, String description) {
    server.handleError(id, errorCode, description);
  }

  public void onStatus(String message) {
    server.deliverLine(id, message);
  }

  public void onData(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    server.deliverData(id, certEncoded, certSubject, certIssuer, status, accept);
  }
}
