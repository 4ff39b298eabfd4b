package elvovo;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.TooManyListenersException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * FTP and FTPS client component; the protocol work is handed to Apache Commons Net (FTPClient,
 * FTPSClient), and its command trail, copy progress and certificate check come back as events.
 */
public class Ftps {

  /* SSL start modes: */
  public static final int sslAutomatic = 0;
  /**
   * Any mode other than sslImplicit and sslNone, such as 2, uses explicit TLS unless sslAutomatic
   * picks implicit.
   */
  public static final int sslImplicit = 1;
  public static final int sslNone = 3;

  /* Transfer modes: */
  public static final int tmDefault = 0;
  /**
   * Any value other than tmDefault and tmBinary selects ASCII.
   */
  public static final int tmBinary = 2;

  /* Firewall types: */
  public static final int fwNone = 0;
  /**
   * fwTunnel uses an HTTP proxy; any other nonzero type uses SOCKS.
   */
  public static final int fwTunnel = 1;

  /**
   * Null until the first logon; each logon builds a new client.
   */
  private FTPClient client = null;

  private String remoteHost = "";
  private int remotePort = 21;
  private String user = "";
  private String password = "";
  private String account = "";
  private boolean passive = false;
  /**
   * Null or empty lets the operating system pick the local address.
   */
  private String localHost = null;
  private int sslStartMode = sslAutomatic;
  private int transferMode = tmDefault;
  private String localFile = "";
  private String remoteFile = "";
  /**
   * In seconds: 60 becomes 60000 ms for the connect and socket timeouts.
   */
  private static final int timeout = 60;
  /**
   * portMin 0 means no active port range is set.
   */
  private int portMin = 0;
  private int portMax = 0;

  private int firewallType = fwNone;
  private String firewallHost = "";
  private int firewallPort = 0;
  private String firewallUser = "";
  private String firewallPassword = "";

  public Ftps() {
  }

  /**
   * "PortRange=a-b" sets the range of local ports for active-mode data connections; "PortRange"
   * alone returns it.
   */
  public String config(String configurationString) throws ElvoVoException {
    // The name is matched case-insensitively. "PortRange=5000-5100" gives 5000 to 5100,
    // "PortRange=5000" gives 5000 to 5000, and "PortRange=" clears the range to 0.
    int eq = configurationString.indexOf('=');
    String name = (eq < 0 ? configurationString : configurationString.substring(0, eq)).trim();
    if (!name.equalsIgnoreCase("PortRange")) {
      // An unknown name fails with 202 before any value is parsed.
      throw new ElvoVoException(202, "Unknown config setting: " + name);
    }
    if (eq < 0) {
      return portMin == 0 ? "" : portMin + "-" + portMax;
    }
    String value = configurationString.substring(eq + 1).trim();
    int dash = value.indexOf('-');
    try {
      portMin = value.length() == 0 ? 0 : Integer.parseInt((dash < 0 ? value : value.substring(0, dash)).trim());
      portMax = dash < 0 ? portMin : Integer.parseInt(value.substring(dash + 1).trim());
    } catch (NumberFormatException ex) {
      // A non-numeric port fails with 203.
      throw new ElvoVoException(203, "Invalid port range: " + value);
    }
    // Applied to an existing client at once; logon sets it again after connect.
    if (client != null) client.setActivePortRange(portMin, portMax);
    return "";
  }

  public void setRemoteHost(String remoteHost) throws ElvoVoException {
    this.remoteHost = remoteHost;
  }

  public void setRemotePort(int remotePort) throws ElvoVoException {
    this.remotePort = remotePort;
  }

  public void setUser(String user) throws ElvoVoException {
    this.user = user;
  }

  public void setPassword(String password) throws ElvoVoException {
    this.password = password;
  }

  public void setAccount(String account) throws ElvoVoException {
    this.account = account;
  }

  public void setPassive(boolean passive) throws ElvoVoException {
    this.passive = passive;
  }

  public void setLocalHost(String localHost) throws ElvoVoException {
    this.localHost = localHost;
  }

  public void setSSLStartMode(int sslStartMode) throws ElvoVoException {
    this.sslStartMode = sslStartMode;
  }

  /**
   * Sent to the server at once when logged on, otherwise at the next logon.
   */
  public void setTransferMode(int transferMode) throws ElvoVoException {
    this.transferMode = transferMode;
    // When connected, a TYPE failure surfaces from this setter as an ElvoVoException.
    if (client != null && client.isConnected()) {
      applyTransferMode();
    }
  }

  public void setLocalFile(String localFile) throws ElvoVoException {
    this.localFile = localFile;
  }

  public void setRemoteFile(String remoteFile) throws ElvoVoException {
    this.remoteFile = remoteFile;
  }

  public int getFirewallType() {
    return firewallType;
  }

  public void setFirewallType(int firewallType) throws ElvoVoException {
    this.firewallType = firewallType;
  }

  public String getFirewallHost() {
    return firewallHost;
  }

  public void setFirewallHost(String firewallHost) throws ElvoVoException {
    this.firewallHost = firewallHost;
  }

  /**
   * 0 means the usual port of the firewall type: 80 for a tunnel, 1080 for SOCKS.
   */
  public int getFirewallPort() {
    // For example, a tunnel with port 0 gives 80, and SOCKS with port 0 gives 1080.
    return firewallPort != 0 ? firewallPort : (firewallType == fwTunnel ? 80 : 1080);
  }

  public void setFirewallPort(int firewallPort) throws ElvoVoException {
    this.firewallPort = firewallPort;
  }

  public String getFirewallUser() {
    return firewallUser;
  }

  public void setFirewallUser(String firewallUser) throws ElvoVoException {
    this.firewallUser = firewallUser;
  }

  /**
   * Firewall user and password are kept with the other settings; the JDK's proxy sockets take
   * credentials only from the process-wide Authenticator, so they are not sent from here.
   */
  public void setFirewallPassword(String firewallPassword) throws ElvoVoException {
    this.firewallPassword = firewallPassword;
  }

  /**
   * Connects (TLS as SSLStartMode says), logs on with User, Password and Account, protects the
   * data channel under TLS and sets the transfer mode and passive/active mode.
   */
  public void logon() throws ElvoVoException {
    boolean ssl = sslStartMode != sslNone;
    if (ssl) {
      // Implicit TLS for sslImplicit, or for sslAutomatic on any port but 21: automatic on 990 is
      // implicit, on 21 explicit.
      FTPSClient ftps = new FTPSClient(sslStartMode == sslImplicit
              || (sslStartMode == sslAutomatic && remotePort != 21));
      // Set before connect so the handshake runs through CertificateCheck.
      ftps.setTrustManager(new CertificateCheck());
      ftps.setHostnameVerifier(new HostnameVerifier() {
        public boolean verify(String host, SSLSession session) {
          fireSSLStatus("Negotiated " + session.getProtocol() + " with " + session.getCipherSuite());
          return true;
        }
      });
      client = ftps;
    } else {
      client = new FTPClient();
    }
    // Added before connect, so the server's welcome reply also reaches PITrail.
    client.addProtocolCommandListener(new ProtocolCommandListener() {
      public void protocolCommandSent(ProtocolCommandEvent e) {
        firePITrail(0, e.getMessage().trim());
      }
      public void protocolReplyReceived(ProtocolCommandEvent e) {
        firePITrail(1, e.getMessage().trim());
      }
    });
    client.setConnectTimeout(timeout * 1000);
    client.setDefaultTimeout(timeout * 1000);
    client.setDataTimeout(java.time.Duration.ofSeconds(timeout));
    // Must be set before connect; the proxy port comes from getFirewallPort, so 0 uses the type's
    // usual port.
    if (firewallType != fwNone) {
      client.setProxy(new Proxy(firewallType == fwTunnel ? Proxy.Type.HTTP : Proxy.Type.SOCKS,
              new InetSocketAddress(firewallHost, getFirewallPort())));
    }
    try {
      if (localHost != null && localHost.length() > 0) {
        // Local port 0 lets the operating system choose.
        client.connect(remoteHost, remotePort, InetAddress.getByName(localHost), 0);
      } else {
        client.connect(remoteHost, remotePort);
      }
      // Fired before the reply check, so a listener also sees a refusing greeting.
      fireConnectionStatus("Remote host connected", client.getReplyCode(), client.getReplyString().trim());
      if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
        throw replyError();
      }
      // ACCT is sent only when Account is non-empty.
      boolean ok = account != null && account.length() > 0
              ? client.login(user, password, account) : client.login(user, password);
      if (!ok) {
        throw replyError();
      }
      // PBSZ 0 must come before PROT P; together they encrypt the data channel as well as the
      // control channel.
      if (ssl) {
        ((FTPSClient) client).execPBSZ(0);
        ((FTPSClient) client).execPROT("P");
      }
      if (passive) {
        client.enterLocalPassiveMode();
      } else {
        client.enterLocalActiveMode();
        // Set after connect, which resets the range.
        if (portMin > 0) client.setActivePortRange(portMin, portMax);
      }
      // Done after login, because the server takes TYPE only from a logged-on session.
      applyTransferMode();
    } catch (ElvoVoException ex) {
      // Any failure closes the connection and fires "Remote host disconnected" before rethrowing.
      closeQuietly();
      throw ex;
    } catch (IOException ex) {
      closeQuietly();
      // 270 for SSL failures under TLS, including a rejected server certificate; 100 for other
      // I/O, such as an unknown host.
      throw new ElvoVoException(ssl && ex instanceof javax.net.ssl.SSLException ? 270 : 100, ex.toString());
    }
  }

  /**
   * Sends QUIT and closes the connection; a failing QUIT is reported as an Error event only.
   */
  public void logoff() throws ElvoVoException {
    // Does nothing when never logged on or already disconnected.
    if (client == null || !client.isConnected()) return;
    try {
      client.logout();
    } catch (IOException ex) {
      // QUIT failing does not stop the close that follows.
      fireError(100, ex.toString());
    }
    closeQuietly();
  }

  /**
   * Stores LocalFile as RemoteFile (STOR).
   */
  public void upload() throws ElvoVoException {
    transfer(false);
  }

  /**
   * Appends LocalFile to RemoteFile (APPE).
   */
  public void append() throws ElvoVoException {
    transfer(true);
  }

  private void transfer(boolean append) throws ElvoVoException {
    if (client == null || !client.isConnected()) {
      throw new ElvoVoException(101, "Not logged on");
    }
    // File.length gives 0 for a missing file; FileInputStream then fails and the transfer ends
    // with 100.
    final long size = new File(localFile).length();
    InputStream in = null;
    try {
      in = new FileInputStream(localFile);
      // Set for this transfer only and cleared in finally, so later commands report no progress.
      client.setCopyStreamListener(new CopyStreamListener() {
        public void bytesTransferred(CopyStreamEvent e) {
        }
        public void bytesTransferred(long total, int count, long streamSize) {
          // Commons Net reports progress through this overload. For example, 512 of 2048 bytes
          // gives 25 percent, and size 0 always gives 0.
          fireTransfer(0, total, size > 0 ? (int) (total * 100 / size) : 0);
        }
      });
      fireStartTransfer(0);
      boolean ok = append ? client.appendFile(remoteFile, in) : client.storeFile(remoteFile, in);
      // Skipped when storeFile or appendFile throws, so EndTransfer marks only transfers that
      // returned.
      fireEndTransfer(0);
      if (!ok) {
        // A refused transfer reports the server's reply code and text.
        throw replyError();
      }
    } catch (IOException ex) {
      throw new ElvoVoException(100, ex.toString());
    } finally {
      client.setCopyStreamListener(null);
      if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
        }
      }
    }
  }

  private void applyTransferMode() throws ElvoVoException {
    try {
      // tmDefault sends no TYPE, leaving the server's current type.
      if (transferMode != tmDefault
              && !client.setFileType(transferMode == tmBinary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE)) {
        throw replyError();
      }
    } catch (IOException ex) {
      throw new ElvoVoException(100, ex.toString());
    }
  }

  private ElvoVoException replyError() {
    // The FTP reply code becomes the error code, such as 530 for a failed login.
    return new ElvoVoException(client.getReplyCode(), client.getReplyString().trim());
  }

  private void closeQuietly() {
    try {
      // Fires the disconnected event even when disconnect throws.
      client.disconnect();
    } catch (IOException ex) {
    }
    fireConnectionStatus("Remote host disconnected", 0, "OK");
  }

  /**
   * Runs the JDK's own certificate check, shows its verdict to the listener as
   * SSLServerAuthentication, and lets the listener's final accept decide the handshake.
   */
  private class CertificateCheck implements X509TrustManager {

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("Client certificates are not checked here");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      String status = "OK";
      try {
        // A null KeyStore makes the default factory use the JDK's default trust store.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        TrustManager[] tms = tmf.getTrustManagers();
        // Every X509TrustManager must pass; the first failure's message becomes the status.
        for (int i = 0; i < tms.length; i++) {
          if (tms[i] instanceof X509TrustManager) {
            ((X509TrustManager) tms[i]).checkServerTrusted(chain, authType);
          }
        }
      } catch (Exception ex) {
        status = ex.getMessage();
      }
      // Starts true only when the JDK check passed; with no listener that verdict decides.
      boolean[] accept = new boolean[] {status.equals("OK")};
      // chain[0] is the server's own certificate; the names are in the X500Principal default form.
      fireSSLServerAuthentication(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(),
              chain[0].getIssuerX500Principal().getName(), status, accept);
      if (!accept[0]) {
        throw new CertificateException("Server certificate rejected: " + status);
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }


  /**
   * Each fire method does nothing when no listener is registered.
   */
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
    // Unlike Filemailers, listener exceptions are not wrapped; they propagate to the code that
    // fired the event.
    if (eventListener != null) {
      FtpsConnectionStatusEvent ev = new FtpsConnectionStatusEvent(this);
      ev.connectionEvent = connectionEvent;
      ev.statusCode = statusCode;
      ev.description = description;
      eventListener.connectionStatus(ev);
    }
  }

  public void fireEndTransfer(int direction) {
    if (eventListener != null) {
      FtpsEndTransferEvent ev = new FtpsEndTransferEvent(this);
      ev.direction = direction;
      eventListener.endTransfer(ev);
    }
  }

  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      FtpsErrorEvent ev = new FtpsErrorEvent(this);
      ev.errorCode = errorCode;
      ev.description = description;
      eventListener.error(ev);
    }
  }

  /**
   * Direction 0 is a command the client sent, 1 a reply from the server.
   */
  public void firePITrail(int direction, String message) {
    if (eventListener != null) {
      FtpsPITrailEvent ev = new FtpsPITrailEvent(this);
      ev.direction = direction;
      ev.message = message;
      eventListener.PITrail(ev);
    }
  }

  /**
   * accept is a one-element in/out array: it comes in as the JDK's verdict, and the listener's
   * choice is written back to accept[0].
   */
  public void fireSSLServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
    if (eventListener != null) {
      FtpsSSLServerAuthenticationEvent ev = new FtpsSSLServerAuthenticationEvent(this);
      ev.certEncoded = certEncoded;
      ev.certSubject = certSubject;
      ev.certIssuer = certIssuer;
      ev.status = status;
      ev.accept = accept[0];
      eventListener.SSLServerAuthentication(ev);
      // Reached only when the listener returns normally.
      accept[0] = ev.accept;
    }
  }

  public void fireSSLStatus(String message) {
    if (eventListener != null) {
      FtpsSSLStatusEvent ev = new FtpsSSLStatusEvent(this);
      ev.message = message;
      eventListener.SSLStatus(ev);
    }
  }

  public void fireStartTransfer(int direction) {
    if (eventListener != null) {
      FtpsStartTransferEvent ev = new FtpsStartTransferEvent(this);
      ev.direction = direction;
      eventListener.startTransfer(ev);
    }
  }

  public void fireTransfer(int direction, long bytesTransferred, int percentDone) {
    if (eventListener != null) {
      FtpsTransferEvent ev = new FtpsTransferEvent(this);
      ev.direction = direction;
      ev.bytesTransferred = bytesTransferred;
      ev.percentDone = percentDone;
      eventListener.transfer(ev);
    }
  }

  /**
   * Holds at most one listener.
   */
  private transient FtpsEventListener eventListener = null;

  /**
   * Replaces any existing listener; TooManyListenersException is declared but never thrown here.
   */
  public synchronized void addFtpsEventListener(FtpsEventListener listener) throws TooManyListenersException {
    // A second call replaces the first listener, which then gets no more events.
    eventListener = listener;
  }

  public synchronized void removeFtpsEventListener(FtpsEventListener listener) {
    eventListener = null;
  }

}
