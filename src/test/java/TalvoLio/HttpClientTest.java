package TalvoLio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The HTTP engine (what teltetix.Http and elvovo.Https drive) against the JDK's HTTP(S) server.
 */
public class HttpClientTest {
  static HttpServer server;
  static HttpsServer tlsServer;
  static String base;
  static String lastBody = "", lastCookie = "", lastType = "";

  @BeforeClass
  public static void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", HttpClientTest::handle);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    tlsServer.setHttpsConfigurator(new HttpsConfigurator(NetTestSupport.serverContext()));
    tlsServer.createContext("/", HttpClientTest::handle);
    tlsServer.start();
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
    tlsServer.stop(0);
  }

  static void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    lastBody = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
    lastCookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
    lastType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    byte[] body = (ex.getRequestMethod() + " " + path).getBytes();
    int status = 200;
    if (path.equals("/chunked")) {
      ex.sendResponseHeaders(200, 0);
      OutputStream os = ex.getResponseBody();
      for (int i = 0; i < 300; i++) os.write(("line " + i + "\n").getBytes());
      os.close();
      return;
    } else if (path.equals("/gzip")) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      try (GZIPOutputStream gz = new GZIPOutputStream(b)) {
        gz.write(body);
      }
      body = b.toByteArray();
      ex.getResponseHeaders().add("Content-Encoding", "gzip");
    } else if (path.equals("/redirect")) {
      ex.getResponseHeaders().add("Location", "/target");
      status = 302;
    } else if (path.equals("/setcookie")) {
      ex.getResponseHeaders().add("Set-Cookie", "sid=abc123; Path=/");
    } else if (path.equals("/basic")) {
      if (!("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes())).equals(auth)) status = 401;
    } else if (path.equals("/digest")) {
      if (auth == null || !auth.startsWith("Digest ") || !digestOk(ex.getRequestMethod(), auth)) {
        ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"test\", qop=\"auth\", nonce=\"n0nce\", opaque=\"op\"");
        status = 401;
      }
    } else if (path.equals("/missing")) {
      status = 404;
    }
    if (ex.getRequestMethod().equals("HEAD")) {
      ex.sendResponseHeaders(status, -1);
    } else {
      ex.sendResponseHeaders(status, body.length);
      ex.getResponseBody().write(body);
    }
    ex.close();
  }

  static String param(String h, String name) {
    int i = h.indexOf(name + "=");
    String v = h.substring(i + name.length() + 1);
    if (v.startsWith("\"")) return v.substring(1, v.indexOf('"', 1));
    return v.split(",")[0].trim();
  }

  static String md5(String s) throws IOException {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  static boolean digestOk(String method, String h) throws IOException {
    String ha1 = md5("user:test:pw"), ha2 = md5(method + ":" + param(h, "uri"));
    return param(h, "response").equals(md5(ha1 + ":n0nce:" + param(h, "nc") + ":" + param(h, "cnonce") + ":auth:" + ha2));
  }

  @Test(timeout = 30000)
  public void methodsWithEventsAndBodies() throws Exception {
    NetTestSupport.Events ev = new NetTestSupport.Events();
    HttpClient http = new HttpClient(ev, null);
    http.doGet(base + "/page");
    assertEquals("GET /page", new String(http.getResponseBody()));
    assertTrue(ev.text(), ev.text().contains("http 200") && ev.text().contains("header Content-length: 9"));
    assertTrue(http.getResponseHeaders().contains("Content-length: 9"));

    http.doHead(base + "/page");
    assertEquals(0, http.getResponseBody().length);
    assertTrue(http.statusLine.contains("200"));

    http.handleSocks5Address("a=1&b=two".getBytes());
    http.encodeAddress("application/x-www-form-urlencoded");
    http.doPost(base + "/form");
    assertEquals("POST /form", new String(http.getResponseBody()));
    assertEquals("a=1&b=two", lastBody);
    assertEquals("application/x-www-form-urlencoded", lastType);

    File up = File.createTempFile("put", ".txt");
    Files.write(up.toPath(), "file content\r\n".getBytes());
    http.handleSocks5Address(null);
    http.setLocalPath(up.getPath());
    http.doPut(base + "/file");
    assertEquals("file content\r\n", lastBody);
    http.setLocalPath("");

    http.deleteResource(base + "/file");
    assertEquals("DELETE /file", new String(http.getResponseBody()));

    // the body to a file
    File down = File.createTempFile("get", ".txt");
    http.setFileName(down.getPath());
    http.doGet(base + "/tofile");
    assertEquals("GET /tofile", new String(Files.readAllBytes(down.toPath())));
    up.delete();
    down.delete();
  }

  @Test(timeout = 30000)
  public void chunkedGzipRedirectAndCookies() throws Exception {
    HttpClient http = new HttpClient(null, null);
    StringBuilder expect = new StringBuilder();
    for (int i = 0; i < 300; i++) expect.append("line " + i + "\n");
    http.doGet(base + "/chunked");
    assertEquals(expect.toString(), new String(http.getResponseBody()));

    // a chunked body to a file holds only the data (the chunk sizes are counted down)
    File down = File.createTempFile("chunked", ".txt");
    http.setFileName(down.getPath());
    http.doGet(base + "/chunked");
    assertEquals(expect.toString(), new String(Files.readAllBytes(down.toPath())));
    http.setFileName("");
    down.delete();

    // a body longer than the transfer limit keeps only the limit, and the response still ends
    http.setTransferLimit(100);
    http.doGet(base + "/chunked");
    assertEquals(expect.substring(0, 100), new String(http.getResponseBody()));
    http.setTransferLimit(65536);

    http.useCompression = true;
    http.doGet(base + "/gzip");
    assertEquals("GET /gzip", new String(http.getResponseBody()));
    http.useCompression = false;

    http.followRedirects = 1;
    http.doGet(base + "/redirect");
    assertEquals("GET /target", new String(http.getResponseBody()));

    http.doGet(base + "/setcookie");
    assertEquals("sid", http.getCookie(0).name);
    http.doGet(base + "/next");
    assertEquals("sid=abc123", lastCookie);
  }

  @Test(timeout = 30000)
  public void basicAndDigestAuthentication() throws Exception {
    HttpClient http = new HttpClient(null, null);
    http.setUsername("user");
    http.setPassword("pw");
    http.doGet(base + "/basic");
    assertEquals("GET /basic", new String(http.getResponseBody()));

    http.setAuthScheme(1);
    http.setUsername("user");
    http.setPassword("pw");
    http.doGet(base + "/digest");
    assertEquals("GET /digest", new String(http.getResponseBody()));

    http.setPassword("wrong");
    try {
      http.doGet(base + "/digest");
      fail("wrong password accepted");
    } catch (XmlException e) {
      assertEquals(HttpClient.PROTOCOL_ERROR, e.code);
    }
  }

  @Test(timeout = 30000)
  public void refusedConnectionAnd404GiveErrors() throws Exception {
    NetTestSupport.Events ev = new NetTestSupport.Events();
    HttpClient http = new HttpClient(ev, null);
    try {
      http.doGet(base + "/missing");
      fail("404 accepted");
    } catch (XmlException e) {
      assertEquals(HttpClient.PROTOCOL_ERROR, e.code);
      assertTrue(e.getMessage(), e.getMessage().contains("404"));
    }
    int closed;
    try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
      closed = s.getLocalPort();
    }
    try {
      http.doGet("http://127.0.0.1:" + closed + "/");
      fail("refused connection accepted");
    } catch (XmlException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("refused"));
    }
  }

  /** A CONNECT proxy: tunnels to the requested address, or answers 502 when refuse is set. */
  static int connectProxy(boolean refuse, StringBuffer seen) throws IOException {
    ServerSocket proxy = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread(() -> {
      try (Socket c = proxy.accept()) {
        java.io.InputStream in = c.getInputStream();
        StringBuilder req = new StringBuilder();
        while (!req.toString().endsWith("\r\n\r\n")) req.append((char) in.read());
        seen.append(req);
        if (refuse) {
          c.getOutputStream().write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes());
          return;
        }
        String[] target = req.toString().split(" ")[1].split(":");
        Socket s = new Socket(target[0], Integer.parseInt(target[1]));
        c.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
        Thread back = new Thread(() -> {
          try {
            s.getInputStream().transferTo(c.getOutputStream());
          } catch (IOException e) {
          }
        });
        back.start();
        in.transferTo(s.getOutputStream());
        back.join();
      } catch (Exception e) {
      }
    });
    t.setDaemon(true);
    t.start();
    return proxy.getLocalPort();
  }

  @Test(timeout = 30000)
  public void httpsThroughConnectProxy() throws Exception {
    String url = "https://127.0.0.1:" + tlsServer.getAddress().getPort() + "/tunnel";
    StringBuffer seen = new StringBuffer();
    HttpClient http = new HttpClient(new NetTestSupport.Events(), null);
    http.proxy.setServer("127.0.0.1");
    http.proxy.port = connectProxy(false, seen);
    http.doGet(url);
    assertEquals("GET /tunnel", new String(http.getResponseBody()));
    assertTrue(seen.toString(), seen.toString().startsWith("CONNECT 127.0.0.1:" + tlsServer.getAddress().getPort() + " HTTP/1.0\r\n"));

    HttpClient refused = new HttpClient(new NetTestSupport.Events(), null);
    refused.proxy.setServer("127.0.0.1");
    refused.proxy.port = connectProxy(true, seen);
    try {
      refused.doGet(url);
      fail("proxy refusal accepted");
    } catch (XmlException e) {
      assertEquals(FirewallControl.ERR_FIREWALL, e.code);
    }
  }

  @Test(timeout = 30000)
  public void httpsGetPassesTheServerCertificate() throws Exception {
    NetTestSupport.Events ev = new NetTestSupport.Events();
    HttpClient http = new HttpClient(ev, null);
    String url = "https://127.0.0.1:" + tlsServer.getAddress().getPort() + "/secure";
    http.doGet(url);
    assertEquals("GET /secure", new String(http.getResponseBody()));
    assertTrue(ev.text(), ev.text().contains("cert CN=localhost"));
    assertTrue(ev.cert.length > 100);

    ev.acceptCert = false;
    HttpClient refused = new HttpClient(ev, null);
    try {
      refused.doGet(url);
      fail("refused certificate accepted");
    } catch (XmlException e) {
      assertTrue(e.getMessage(), e.code != 0);
    }
  }

  /** A server closing in the middle of a header line: the request ends instead of spinning. */
  @Test(timeout = 30000)
  public void responseCutInAHeaderLineEnds() throws Exception {
    ServerSocket cut = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread(() -> {
      try (Socket c = cut.accept()) {
        java.io.InputStream in = c.getInputStream();
        StringBuilder req = new StringBuilder();
        while (!req.toString().endsWith("\r\n\r\n")) req.append((char) in.read());
        c.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/pl".getBytes());
      } catch (IOException e) {
      }
    });
    t.setDaemon(true);
    t.start();
    HttpClient http = new HttpClient(null, null);
    try {
      http.doGet("http://127.0.0.1:" + cut.getLocalPort() + "/");
    } catch (XmlException e) {
    }
    assertTrue(http.statusLine, http.statusLine.startsWith("HTTP/1.0 200"));
    cut.close();
  }
}
