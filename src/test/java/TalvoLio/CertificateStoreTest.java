package TalvoLio;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.BeforeClass;
import org.junit.Test;

/** The certificate store on a JKS store made by keytool and on PEM files made from it. */
public class CertificateStoreTest {

  static File dir, jks;
  static X509Certificate cert;
  static PrivateKey key;
  static byte[] rsaKey; // PKCS#1 RSAPrivateKey

  @BeforeClass
  public static void makeKeys() throws Exception {
    dir = Files.createTempDirectory("certstore").toFile();
    jks = new File(dir, "test.jks");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
      "-keystore", jks.getPath(), "-storetype", "JKS", "-storepass", "storepw", "-keypass", "storepw",
      "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
      "-dname", "CN=Test Host, O=Monitor Tests").redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());

    KeyStore ks = KeyStore.getInstance("JKS");
    try (FileInputStream in = new FileInputStream(jks)) {
      ks.load(in, "storepw".toCharArray());
    }
    cert = (X509Certificate) ks.getCertificate("host");
    key = (PrivateKey) ks.getKey("host", "storepw".toCharArray());
    // PrivateKeyInfo: version, algorithm, then the RSAPrivateKey in an OCTET STRING
    BerCodec info = new BerCodec(key.getEncoded());
    info.trimToContent();
    rsaKey = info.readBytesAt(2);
  }

  static String pem(String label, String headers, byte[] der, String nl) {
    return "-----BEGIN " + label + "-----" + nl + headers
      + Base64.getMimeEncoder(64, nl.getBytes()).encodeToString(der) + nl + "-----END " + label + "-----" + nl;
  }

  /** An OpenSSL-style encrypted key: DES-EDE3-CBC, key = EVP_BytesToKey(MD5, password, iv). */
  static String encryptedPem(String password, String nl) throws Exception {
    byte[] iv = HexFormat.of().parseHex("0123456789ABCDEF");
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    md5.update(password.getBytes());
    byte[] d1 = md5.digest(iv);
    md5.update(d1);
    md5.update(password.getBytes());
    byte[] d2 = md5.digest(iv);
    byte[] k = new byte[24];
    System.arraycopy(d1, 0, k, 0, 16);
    System.arraycopy(d2, 0, k, 16, 8);
    Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(iv));
    return pem("RSA PRIVATE KEY", "Proc-Type: 4,ENCRYPTED" + nl + "DEK-Info: DES-EDE3-CBC,0123456789ABCDEF" + nl + nl,
      c.doFinal(rsaKey), nl);
  }

  static File write(String name, String text) throws Exception {
    File f = new File(dir, name);
    Files.write(f.toPath(), text.getBytes());
    return f;
  }

  @Test(timeout = 60000)
  public void loadsCertificateAndKeyFromPemFiles() throws Exception {
    String certPem = pem("CERTIFICATE", "", cert.getEncoded(), "\n");
    File plain = write("plain.pem", pem("RSA PRIVATE KEY", "", rsaKey, "\n") + certPem);
    CertificateStore store = new CertificateStore(plain.getPath(), "");
    assertEquals(CertificateStore.STORE_TYPE_PEM_KEY, store.storeType);
    assertArrayEquals(rsaKey, store.encodedPrivateKey);
    assertTrue(store.hasPrivateKey());
    assertEquals(cert, store.certificate);
    assertTrue(store.getSubject().contains("CN=Test Host"));
    assertTrue(store.getPrivateKeyPem().startsWith("-----BEGIN RSA PRIVATE KEY-----"));
    // a key read under the DSA label is written back under it
    store = new CertificateStore(write("dsa.pem", pem("DSA PRIVATE KEY", "", rsaKey, "\n")).getPath(), "");
    assertTrue(store.getPrivateKeyPem().startsWith("-----BEGIN DSA PRIVATE KEY-----"));

    // encrypted key, with LF (the blank-line fallback) and with CRLF header endings
    for (String nl : new String[] {"\n", "\r\n"}) {
      File enc = write("enc.pem", certPem + encryptedPem("keypw", nl));
      store = new CertificateStore(enc.getPath(), "keypw");
      assertArrayEquals(rsaKey, store.encodedPrivateKey);
      assertEquals(cert, store.certificate);
    }
    // the PEM text itself instead of a file name; a wrong password is refused
    store = new CertificateStore(encryptedPem("keypw", "\n"), "keypw");
    assertArrayEquals(rsaKey, store.encodedPrivateKey);
    try {
      new CertificateStore(write("bad.pem", encryptedPem("keypw", "\n")).getPath(), "wrong");
      fail();
    } catch (XmlException e) {
      assertEquals(CertificateStoreException.storeOpenError, e.code);
    }
  }

  @Test(timeout = 60000)
  public void loadsJksStoreAndFindsCertificateBySubject() throws Exception {
    CertificateStore store = new CertificateStore(CertificateStore.STORE_TYPE_JKS_FILE, jks.getPath(), "storepw", "test host");
    assertEquals(cert, store.certificate);
    assertEquals("host", store.getCertificateAlias());
    assertTrue(store.hasPrivateKey());
    // the key password is empty, so the store password opens the key; export gives it
    assertEquals(key, store.loadPrivateKey());
    assertArrayEquals(key.getEncoded(), store.exportPrivateKey());
    // that export is a PKCS#8 key and is labelled as one
    assertTrue(store.getPrivateKeyPem().startsWith("-----BEGIN PRIVATE KEY-----"));

    // by the encoded certificate, as DER or PEM, with no subject
    byte[] memory = Files.readAllBytes(jks.toPath());
    store = new CertificateStore(CertificateStore.STORE_TYPE_JKS_MEMORY, memory, "storepw", cert.getEncoded());
    assertEquals(cert, store.certificate);
    assertEquals(cert, CertificateStore.findCertificate(store.keyStore, "",
      pem("CERTIFICATE", "", cert.getEncoded(), "\n").getBytes()));

    // nothing to look for gives no certificate; an unknown subject or certificate is an error
    assertNull(CertificateStore.findCertificate(store.keyStore, null, null));
    assertNull(CertificateStore.findCertificate(store.keyStore, "", new byte[0]));
    try {
      store.setSubject("CN=Somebody Else");
      fail();
    } catch (XmlException e) {
      assertEquals(CertificateStoreException.certNotFound, e.code);
    }
    try {
      CertificateStore.findCertificate(store.keyStore, "", new byte[] {1, 2, 3});
      fail();
    } catch (XmlException e) {
      assertEquals(CertificateStoreException.certNotFound, e.code);
    }
    try {
      new CertificateStore(CertificateStore.STORE_TYPE_JKS_FILE, jks.getPath(), "badpass", "*");
      fail();
    } catch (XmlException e) {
      assertEquals(CertificateStoreException.storeOpenError, e.code);
    }
  }

  @Test(timeout = 60000)
  public void fingerprintFilterAcceptsTheCertificateWithThatFingerprint() throws Exception {
    ResultFilter filter = new ResultFilter();
    filter.fingerprintFilterValue = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(cert.getEncoded()));
    boolean[] accept = new boolean[1];
    filter.onData(cert.getEncoded(), "host", "subject", "issuer", accept);
    assertTrue(accept[0]);
  }
}
