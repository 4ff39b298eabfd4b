package elvovo;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Ftps against Apache FtpServer on 127.0.0.1: a plain and an explicit-TLS listener. */
public class FtpsTest {

  /**
   * Started and stopped around every test, so each test gets fresh listeners and a fresh user
   * home.
   */
  private FtpServer server;
  private File home;
  private int plainPort, tlsPort;
  /**
   * Every event any client raises, in order. Each run clears it, so the trail and counts cover one
   * session.
   */
  private final List<EventObject> events = new ArrayList<EventObject>();
  /**
   * Read by the listener when the event fires, so a change takes effect for the next handshake.
   */
  private boolean acceptCert;

  @Before
  public void start() throws Exception {
    home = Files.createTempDirectory("ftphome").toFile();
    FtpServerFactory sf = new FtpServerFactory();
    BaseUser u = new BaseUser();
    u.setName("call");
    u.setPassword("home");
    u.setHomeDirectory(home.getPath());
    List<Authority> auth = new ArrayList<Authority>();
    auth.add(new WritePermission());
    u.setAuthorities(auth);
    sf.getUserManager().save(u);
    ListenerFactory lf = new ListenerFactory();
    lf.setServerAddress("127.0.0.1");
    // Port 0 lets the OS pick a free port. The real ports are read back from the listeners after
    // start.
    lf.setPort(0);
    // This plain listener is created before the SSL configuration is set on the same factory, so
    // only the "tls" listener gets TLS.
    sf.addListener("default", lf.createListener());
    SslConfigurationFactory ssl = new SslConfigurationFactory();
    ssl.setKeystoreFile(TestKeys.keyStore());
    ssl.setKeystoreType("PKCS12");
    ssl.setKeystorePassword(TestKeys.PASS);
    lf.setSslConfiguration(ssl.createSslConfiguration());
    // Explicit TLS: the session begins in plain text and is upgraded by AUTH TLS.
    lf.setImplicitSsl(false);
    sf.addListener("tls", lf.createListener());
    server = sf.createServer();
    server.start();
    plainPort = sf.getListener("default").getPort();
    tlsPort = sf.getListener("tls").getPort();
  }

  @After
  public void stop() {
    server.stop();
  }

  private Ftps client(int port, boolean tls, String password) throws Exception {
    Ftps f = new Ftps();
    // A dynamic proxy answers every listener method with one handler. a[0] is the event of
    // whichever callback fired.
    f.addFtpsEventListener((FtpsEventListener) java.lang.reflect.Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class[] {FtpsEventListener.class}, (p, m, a) -> {
          events.add((EventObject) a[0]);
          // |= can only widen the library's verdict to accept. It never turns an acceptance into a
          // refusal.
          if (a[0] instanceof FtpsSSLServerAuthenticationEvent) {
            ((FtpsSSLServerAuthenticationEvent) a[0]).accept |= acceptCert;
          }
          return null;
        }));
    f.setRemoteHost("127.0.0.1");
    f.setRemotePort(port);
    f.setUser("call");
    f.setPassword(password);
    // With mode 2 the trail must show AUTH TLS and PROT P, and with mode 3 neither (asserted
    // below).
    f.setSSLStartMode(tls ? 2 : 3);
    f.setFirewallType(0);
    return f;
  }

  private String trail() {
    StringBuilder sb = new StringBuilder();
    for (EventObject e : events) {
      if (e instanceof FtpsPITrailEvent) sb.append(((FtpsPITrailEvent) e).direction).append(':')
          .append(((FtpsPITrailEvent) e).message).append('\n');
    }
    return sb.toString();
  }

  @Test(timeout = 60000)
  public void storeAndAppendPassiveActivePlainAndTls() throws Exception {
    byte[] first = new byte[3000], second = new byte[256];
    for (int i = 0; i < first.length; i++) first[i] = (byte) (i * 7);
    for (int i = 0; i < 256; i++) second[i] = (byte) i;  // CR, LF and high bytes: binary mode
    File a = File.createTempFile("part", ".1"), b = File.createTempFile("part", ".2");
    Files.write(a.toPath(), first);
    Files.write(b.toPath(), second);
    acceptCert = true;
    for (int run = 0; run < 4; run++) {
      // Runs 0 to 3 are plain passive, plain active, TLS passive and TLS active.
      boolean tls = run >= 2, passive = run % 2 == 0;
      events.clear();
      Ftps f = client(tls ? tlsPort : plainPort, tls, "home");
      f.config("PortRange=47100-47149");
      assertEquals("47100-47149", f.config("PortRange"));
      f.setPassive(passive);
      f.logon();
      f.setTransferMode(2);
      f.setLocalFile(a.getPath());
      f.setRemoteFile("report" + run + ".dat");
      f.upload();
      f.setLocalFile(b.getPath());
      f.append();
      f.logoff();
      byte[] got = Files.readAllBytes(new File(home, "report" + run + ".dat").toPath());
      byte[] want = new byte[first.length + second.length];
      System.arraycopy(first, 0, want, 0, first.length);
      System.arraycopy(second, 0, want, first.length, second.length);
      assertArrayEquals("run " + run, want, got);
      String t = trail();
      assertTrue(t, t.contains("0:STOR report" + run + ".dat") && t.contains("0:APPE report" + run + ".dat"));
      assertTrue(t, t.contains("0:TYPE I"));
      // PORT gives the port as port / 256 and port % 256. 47100 becomes 183,252 and 47149 becomes
      // 184,45, so the high number is 183 or 184.
      assertTrue(t, passive ? t.contains("0:PASV") : t.matches("(?s).*0:PORT 127,0,0,1,18[34],\\d+.*"));
      assertEquals(t, tls, t.contains("0:AUTH TLS") && t.contains("0:PROT P"));
      int starts = 0;
      FtpsSSLServerAuthenticationEvent auth = null;
      for (EventObject e : events) {
        if (e instanceof FtpsStartTransferEvent) starts++;
        if (e instanceof FtpsSSLServerAuthenticationEvent) auth = (FtpsSSLServerAuthenticationEvent) e;
      }
      // One start event for the STOR and one for the APPE.
      assertEquals(2, starts);
      assertEquals(tls, auth != null);
      if (tls) {
        assertTrue(auth.certSubject, auth.certSubject.contains("CN=localhost"));
        assertNotEquals("OK", auth.status);  // self-signed: the JDK's verdict is a refusal
      }
    }
  }

  @Test(timeout = 30000)
  public void wrongPasswordAndRefusedCertificateThrow() throws Exception {
    try {
      client(plainPort, false, "wrong").logon();
      fail("logon with a wrong password");
    } catch (ElvoVoException ex) {
      // 530 is the FTP reply for a refused login.
      assertEquals(530, ex.getCode());
    }
    // From here the listener leaves the library's refusal of the self-signed certificate as it is.
    acceptCert = false;
    try {
      client(tlsPort, true, "home").logon();
      fail("self-signed certificate not refused");
    } catch (ElvoVoException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("rejected"));
    }
  }
}
