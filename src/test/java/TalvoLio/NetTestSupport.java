package TalvoLio;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test helpers of the network engine tests: a self-signed server key made at test time, and the
 * recorded events of the engines.
 */
public class NetTestSupport {

  private static SSLContext serverContext;

  /** A TLS context with a new self-signed key for CN=localhost (made once per run with keytool). */
  public static synchronized SSLContext serverContext() throws Exception {
    // The context is made once under the class lock and then shared by every test in the run, so
    // keytool runs only once.
    if (serverContext == null) {
      File ks = File.createTempFile("testkey", ".p12");
      // createTempFile leaves an empty file behind, and keytool would read an existing file as a
      // keystore, so the file is removed and only its unique name is kept.
      ks.delete();
      ks.deleteOnExit();
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
          "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "test", "-keyalg", "RSA",
          "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
      // A non-zero exit leaves no usable keystore, so the run stops here rather than at load with
      // a less clear error.
      if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(ks)) {
        store.load(in, "secret".toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(store, "secret".toCharArray());
      SSLContext c = SSLContext.getInstance("TLS");
      // Only key managers are needed here because the context serves the server side; null trust
      // managers and random take the defaults.
      c.init(kmf.getKeyManagers(), null, null);
      serverContext = c;
    }
    return serverContext;
  }

  /** Records engine events as text lines; accepts the server certificate when acceptCert is set. */
  public static class Events implements HttpEventListener, FtpEventListener, DataCallbackListener {
    public StringBuffer log = new StringBuffer();
    public boolean acceptCert = true;
    public byte[] cert;

    void add(String s) {
      // StringBuffer locks each append on its own; this block keeps a line and its '\n' together
      // when engine threads add events at the same time.
      synchronized (log) {
        log.append(s).append('\n');
      }
    }

    public String text() {
      synchronized (log) {
        return log.toString();
      }
    }

    public void fireConnected(int code, String d) { add("connected " + code); }
    public void fireConnectionStatus(String e, int code, String d) { add("status " + e); }
    public void fireDisconnected(int code, String d) { add("disconnected " + code); }
    public void fireHeader(String f, String v) { add("header " + f + ": " + v); }
    public void fireRedirect(String location, boolean[] accept) { add("redirect " + location); }
    public void fireSetCookie(String n, String v, String e, String d, String p, boolean s) { add("cookie " + n + "=" + v); }
    public void fireStatus(String version, int code, String text) { add("http " + code); }
    public void fireStartTransfer(int dir) { add("start " + dir); }
    public void fireTransfer(int dir, long bytes, int pct, byte[] text) { }
    public void fireTransfer(int dir, long bytes, int pct) { }
    public void fireEndTransfer(int dir) { add("end " + dir); }
    public void fireError(int code, String d) { add("error " + code + " " + d); }
    public void fireExpand(String s) { add("expand " + s); }
    public void firePITrail(int dir, String m) { add("trail " + dir + " " + m); }
    public void onStatus(String m) { }
    public void onData(byte[] encoded, String subject, String issuer, String status, boolean[] accept) {
      cert = encoded;
      add("cert " + subject);
      // accept is an out-parameter: the engine reads element 0 after this call to decide whether
      // the certificate is taken.
      accept[0] = acceptCert;
    }
  }
}
