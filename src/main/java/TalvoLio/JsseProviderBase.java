package TalvoLio;

import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL provider on the JDK's JSSE. The server certificate is checked by the default trust
 * manager first; filterResponse then sees it with that result and may accept or refuse it.
 */
public class JsseProviderBase extends SslConnector {

  /**
   * Built on the first attachSocket and reused for later sockets; null means not built yet.
   */
  private SSLContext context = null;

  public JsseProviderBase(EventLoopClient client, Object lock) {
    super(client, lock);
  }

  /** Called with the server certificate; accept[0] holds the default check's result. */
  public void filterResponse(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept) {
  }

  /**
   * The next attachSocket rebuilds the context, so later changes to key store, password or
   * protocol take effect.
   */
  public void resetContext() {
    context = null;
  }

  public void initContext() throws XmlException {
    try {
      KeyManager[] keys = null;
      KeyStore ks = null;
      // The component password goes with the key store file; a certificate source's key store
      // brings its own password instead.
      char[] pass = StringUtil.normalize(password).toCharArray();
      if (certificateSource != null && certificateSource.keyStore != null) {
        ks = certificateSource.keyStore;
        pass = StringUtil.normalize(certificateSource.password).toCharArray();
      }
      else if (keyStore.length() > 0) {
        // A file name ending in ".jks", in any case, loads as JKS; any other file loads as the
        // platform's default key store type.
        ks = KeyStore.getInstance(keyStore.toLowerCase().endsWith(".jks") ? "JKS" : KeyStore.getDefaultType());
        FileInputStream in = new FileInputStream(keyStore);
        try {
          ks.load(in, pass);
        }
        finally {
          // Closed whether or not load succeeds.
          in.close();
        }
      }
      if (ks != null) {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        keys = kmf.getKeyManagers();
      }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null key store makes the default trust manager use the JDK's own trusted certificates.
      tmf.init((KeyStore)null);
      final X509TrustManager defaults = (X509TrustManager)tmf.getTrustManagers()[0];
      TrustManager filter = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          defaults.checkClientTrusted(chain, authType);
        }
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          // accept starts true; a failed default check sets it false and puts the exception
          // message in status, and filterResponse may then change either result.
          boolean[] accept = {true};
          String status = "OK";
          try {
            defaults.checkServerTrusted(chain, authType);
          }
          catch(CertificateException e) {
            accept[0] = false;
            status = e.getMessage();
          }
          X509Certificate cert = chain[0];
          // Only the leaf certificate, chain[0], is kept in outBuffer and shown to filterResponse.
          outBuffer = cert.getEncoded();
          filterResponse(outBuffer, cert.getSubjectX500Principal().toString(), cert.getIssuerX500Principal().toString(), status, accept);
          // The handshake fails only when accept[0] is still false after filterResponse.
          if (!accept[0]) throw new CertificateException("The server certificate was not accepted. " + status);
        }
        public X509Certificate[] getAcceptedIssuers() {
          return defaults.getAcceptedIssuers();
        }
      };
      SSLContext c = SSLContext.getInstance(protocol);
      c.init(keys, new TrustManager[] {filter}, null);
      // Assigned only after init succeeds, so a failure leaves context null and the next
      // attachSocket tries again.
      context = c;
    }
    catch(Exception e) {
      throw new XmlException(e);
    }
  }

  public void attachSocket(Socket s, boolean reused) throws XmlException {
    if (context == null) initContext();
    try {
      // The host name passed is FirewallControl's remoteHost when there is one, otherwise the
      // peer's IP address; true means closing the SSL socket also closes s.
      sslSocket = (SSLSocket)context.getSocketFactory().createSocket(s, parent instanceof FirewallControl ? ((FirewallControl)parent).remoteHost : s.getInetAddress().getHostAddress(), s.getPort(), true);
    }
    catch(Exception e) {
      throw new XmlException(e);
    }
  }
}
