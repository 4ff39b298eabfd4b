package teltetix;

import static org.junit.Assert.*;

import TalvoLio.HttpClient;
import TalvoLio.XmlException;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Http: the licence check refuses; behind it HttpClient reaches the Http listener. */
public class HttpTest {

  private HttpServer server;
  private String base;

  /**
   * Logs only status, the X-Test header, end of transfer and errors, keeping headers such as Date
   * out of the exact log check; body bytes go to data.
   */
  static class Recorder extends DefaultHttpEventListener {
    List log = new ArrayList();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    public void status(HttpStatusEvent e) { log.add("status " + e.statusCode); }
    public void header(HttpHeaderEvent e) { if (e.field.equalsIgnoreCase("X-Test")) log.add("header " + e.value); }
    public void transfer(HttpTransferEvent e) { data.write(e.text, 0, e.text.length); }
    public void endTransfer(HttpEndTransferEvent e) { log.add("endTransfer " + e.direction); }
    public void error(HttpErrorEvent e) { log.add("error " + e.errorCode); }
  }

  @Before
  public void start() throws Exception {
    // Port 0 takes a free port, which is read back into base after start.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/log", ex -> {
      byte[] body = "trace line 1\ntrace line 2\n".getBytes();
      ex.getResponseHeaders().add("X-Test", "yes");
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    // Length -1 sends the 404 with no body.
    server.createContext("/missing", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test(timeout = 20000)
  public void licenceCheckRefusesGet() throws Exception {
    Http http = new Http();
    http.setRuntimeLicense(null);
    http.setRuntimeLicense("ABCDEF");
    http.addHttpEventListener(new Recorder());
    http.setLocalFile(null);
    // Setters that open nothing work without a licence: the timeout reads back.
    http.setTimeout(30);
    assertEquals(30, http.getTimeout());
    try {
      http.get(base + "/log");
      fail("get passed the licence check");
    } catch (TelteTixException e) {
      assertTrue(e.getCode() != 0);
    }
    http.setURL(base + "/log");
    try {
      http.setConnected(true);
      fail("setConnected passed the licence check");
    } catch (TelteTixException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("No valid runtime license"));
    }
    assertFalse(http.isConnected());
  }

  @Test(timeout = 20000)
  public void engineDeliversEventsThroughHttpListener() throws Exception {
    Http http = new Http();
    Recorder r = new Recorder();
    http.addHttpEventListener(r);
    // Built on the Http object directly, the engine skips the licence check yet fires the listener
    // added to http.
    HttpClient engine = new HttpClient(http, http);
    engine.setFileName(null);
    engine.setTimeoutMode(10);
    engine.doGet(base + "/log");
    assertEquals("[status 200, header yes, endTransfer 1]", r.log.toString());
    assertEquals("trace line 1\ntrace line 2\n", r.data.toString());
    assertEquals("trace line 1\ntrace line 2\n", new String(engine.getResponseBody()));
    // Greater than 0: something, such as the protocol, must come before the code in the status
    // line.
    assertTrue(engine.statusLine.indexOf("200") > 0);

    r.log.clear();
    try {
      engine.doGet(base + "/missing");
      fail("404 not reported");
    } catch (XmlException e) {
      assertEquals(HttpClient.PROTOCOL_ERROR, new TelteTixException(e).getCode());
    }
    // The status event still arrives although doGet threw.
    assertTrue(r.log.toString(), r.log.contains("status 404"));
  }
}
