package elvovo;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Test helper: a self-signed localhost key store made with the JDK's keytool at test time. */
class TestKeys {

  static final String PASS = "changeit";
  private static File store;

  /**
   * Made once per JVM and shared by every caller. It is synchronized so two callers cannot both
   * run keytool.
   */
  static synchronized File keyStore() throws Exception {
    if (store == null) {
      // keytool would try to load an existing file as a store, so only the unique name is kept and
      // the empty file is removed.
      File f = File.createTempFile("elvovo", ".p12");
      f.delete();
      // Output is discarded so keytool never blocks on a full pipe. A validity of 2 days covers a
      // test run.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
          "-keyalg", "RSA", "-alias", "test", "-dname", "CN=localhost, O=ElvoTest", "-validity", "2",
          "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", PASS, "-keypass", PASS)
          .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
      f.deleteOnExit();
      store = f;
    }
    return store;
  }

  static SSLContext serverContext() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    FileInputStream in = new FileInputStream(keyStore());
    ks.load(in, PASS.toCharArray());
    in.close();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASS.toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    // No trust managers: this context only presents the server's own key.
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }
}
