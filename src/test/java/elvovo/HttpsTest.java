package elvovo;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Https against the JDK's HttpsServer on 127.0.0.1 with a self-signed certificate. */
public class HttpsTest {

  private HttpsServer server;
  private int port;
  private final Hashtable stored = new Hashtable();
  private final Vector events = new Vector();
  private boolean acceptCert, libraryAccept;
  private static final byte[] LOG = "OK getlog started\r\n\u00e9\u0000end".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);

  @Before
  public void start() throws Exception {
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(TestKeys.serverContext()));
    server.createContext("/cgi-bin/", ex -> reply(ex, 200, LOG));
    server.createContext("/gone/", ex -> reply(ex, 404, new byte[0]));
    server.createContext("/basic/", ex -> store(ex)).setAuthenticator(new BasicAuthenticator("calls") {
      public boolean checkCredentials(String user, String password) {
        return user.equals("call") && password.equals("home");
      }
    });
    server.createContext("/digest/", ex -> {
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      if (auth == null || !digestOk(auth, ex.getRequestMethod())) {
        ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"calls\", qop=\"auth\", nonce=\"4e6f6e6365\", opaque=\"0p\"");
        reply(ex, 401, new byte[0]);
      } else {
        store(ex);
      }
    });
    server.start();
    port = server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
    ex.getRequestBody().readAllBytes(); // read the upload first, as a server does, or the answer may be lost in a reset
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) ex.getResponseBody().write(body);
    ex.close();
  }

  private void store(HttpExchange ex) throws java.io.IOException {
    InputStream in = ex.getRequestBody();
    stored.put(ex.getRequestURI().getPath(), in.readAllBytes());
    reply(ex, 201, new byte[0]);
  }

  private static String md5(String s) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"))) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static String param(String auth, String name) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("[ ,]" + name + "=\"?([^\",]*)").matcher(auth);
    return m.find() ? m.group(1) : "";
  }

  /** RFC 2617 check of a Digest answer for user call, password home. */
  private static boolean digestOk(String auth, String method) {
    String ha1 = md5("call:calls:home"), ha2 = md5(method + ":" + param(auth, "uri"));
    String want = md5(ha1 + ":4e6f6e6365:" + param(auth, "nc") + ":" + param(auth, "cnonce") + ":auth:" + ha2);
    return auth.startsWith("Digest") && param(auth, "username").equals("call") && want.equals(param(auth, "response"));
  }

  private Https client() throws Exception {
    Https h = new Https();
    h.addHttpsEventListener((HttpsEventListener) java.lang.reflect.Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class[] {HttpsEventListener.class}, (p, m, a) -> {
          events.add(a[0]);
          if (a[0] instanceof HttpsSSLServerAuthenticationEvent) {
            libraryAccept = ((HttpsSSLServerAuthenticationEvent) a[0]).accept;
            ((HttpsSSLServerAuthenticationEvent) a[0]).accept |= acceptCert;
          }
          return null;
        }));
    return h;
  }

  private HttpsSSLServerAuthenticationEvent certEvent() {
    for (Object e : events) if (e instanceof HttpsSSLServerAuthenticationEvent) return (HttpsSSLServerAuthenticationEvent) e;
    return null;
  }

  @Test(timeout = 60000)
  public void getIntoMemoryAndCertificateDecision() throws Exception {
    acceptCert = true;
    Https h = client();
    h.setLocalFile(null);
    h.get("https://127.0.0.1:" + port + "/cgi-bin/htm_getlog.pl");
    assertArrayEquals(LOG, h.getTransferredData());
    HttpsSSLServerAuthenticationEvent cert = certEvent();
    assertNotNull("certificate shown to the listener", cert);
    assertTrue(cert.certSubject, cert.certSubject.indexOf("CN=localhost") >= 0);
    assertFalse("self-signed: the library's own verdict is a refusal", libraryAccept);
    h.setConnected(false);

    acceptCert = false;
    events.clear();
    try {
      client().get("https://127.0.0.1:" + port + "/cgi-bin/htm_getlog.pl");
      fail("refused certificate");
    } catch (ElvoVoException ex) {
      assertNotNull(certEvent());
      assertFalse(certEvent().accept);
    }
  }

  @Test(timeout = 60000)
  public void putWithBasicAndDigestAndErrorsThrow() throws Exception {
    acceptCert = true;
    File f = File.createTempFile("report", ".zip");
    byte[] data = new byte[70000];
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + (i >> 8));
    Files.write(f.toPath(), data);
    for (int scheme = 0; scheme < 2; scheme++) {
      // the calls HttpsAgent makes
      Https h = client();
      h.setAuthScheme(scheme);
      h.setURLScheme("https");
      h.setURLServer("127.0.0.1");
      h.setURLPath("");
      h.setURLPort(port);
      h.setUser("call");
      h.setPassword("home");
      h.setFirewallType(0);
      h.setAttachedFile(f.getPath());
      String dir = scheme == 0 ? "basic" : "digest";
      h.setURLPath(dir + "/r.zip");
      assertEquals("https://127.0.0.1:" + port + "/" + dir + "/r.zip", h.getURL());
      h.put(h.getURL());
      assertArrayEquals(dir, data, (byte[]) stored.get("/" + dir + "/r.zip"));
      h.setConnected(false);

      h = client();
      h.setAuthScheme(scheme);
      h.setUser("call");
      h.setPassword("wrong");
      h.setAttachedFile(f.getPath());
      try {
        h.put("https://127.0.0.1:" + port + "/" + dir + "/bad.zip");
        fail(dir + ": 401 must throw");
      } catch (ElvoVoException ex) {
        assertNull(stored.get("/" + dir + "/bad.zip"));
      }
    }
    Https h = client();
    h.setAttachedFile(f.getPath());
    try {
      h.put("https://127.0.0.1:" + port + "/gone/r.zip");
      fail("404 must throw");
    } catch (ElvoVoException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().indexOf("404") >= 0);
    }
  }
}
