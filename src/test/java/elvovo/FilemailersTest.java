package elvovo;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import org.junit.Test;

/** Filemailers with two file attachments: GreenMail (plain), and a small STARTTLS+AUTH server. */
public class FilemailersTest {

  /**
   * JUnit makes a new instance for each test, so events never carries over between tests.
   */
  private final Vector events = new Vector();
  private File[] files;
  private byte[][] contents;

  private Filemailers mailer(int port, int sslStartMode) throws Exception {
    // 5000 bytes of i*13 (kept mod 256, so 0, 13, 26, ... 247, 4, ...) give binary content that
    // must survive encoding; the second file has a lone-dot line that must survive dot-stuffing.
    contents = new byte[][] {new byte[5000], "second attachment\r\n.\r\nline after a lone dot\r\n".getBytes()};
    for (int i = 0; i < contents[0].length; i++) contents[0][i] = (byte) (i * 13);
    files = new File[] {File.createTempFile("dfmon", ".zip"), File.createTempFile("notes", ".txt")};
    Filemailers m = new Filemailers();
    // Every listener method goes to this one handler, which records its first argument, the event,
    // and returns null.
    m.addFilemailersEventListener((FilemailersEventListener) java.lang.reflect.Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class[] {FilemailersEventListener.class}, (p, meth, a) -> {
          events.add(a[0]);
          if (a[0] instanceof FilemailersSSLServerAuthenticationEvent) {
            ((FilemailersSSLServerAuthenticationEvent) a[0]).accept = true;  // self-signed test key
          }
          return null;
        }));
    for (int i = 0; i < 2; i++) {
      Files.write(files[i].toPath(), contents[i]);
      m.addAttachment(files[i].getPath());
    }
    // the calls SmtpTransport makes
    m.setSubject("HTM site1: Incident");
    m.setFrom("monitor@site1.hit");
    m.setSendTo("centre@example.com");
    m.setMessageId("4711.site1@monitor");
    m.setMessageText("Site ID          site1\r\nMessage ID:      4711");
    m.setPriority(2);
    m.setFirewallType(0);
    m.setSSLStartMode(sslStartMode);
    m.setLocalHost("127.0.0.1");
    m.setMailPort(port);
    m.setMailServer("127.0.0.1");
    m.setTimeout(20);
    return m;
  }

  private void checkMessage(MimeMessage msg) throws Exception {
    assertEquals("HTM site1: Incident", msg.getSubject());
    // The ID is set without brackets, and the header is expected to carry them.
    assertEquals("<4711.site1@monitor>", msg.getMessageID());
    Multipart mp = (Multipart) msg.getContent();
    // The message text plus the two attachments, in the order they were added.
    assertEquals(3, mp.getCount());
    assertTrue(String.valueOf(mp.getBodyPart(0).getContent()).indexOf("Message ID:      4711") >= 0);
    for (int i = 0; i < 2; i++) {
      BodyPart part = mp.getBodyPart(i + 1);
      assertEquals(files[i].getName(), part.getFileName());
      assertArrayEquals(contents[i], part.getInputStream().readAllBytes());
    }
  }

  @Test(timeout = 60000)
  public void plainToGreenMail() throws Exception {
    GreenMail gm = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    gm.start();
    try {
      Filemailers m = mailer(gm.getSmtp().getPort(), 3);
      m.send();
      // Waits up to 5 s for one message, since delivery can complete after send returns.
      assertTrue(gm.waitForIncomingEmail(5000, 1));
      checkMessage(gm.getReceivedMessages()[0]);
    } finally {
      gm.stop();
    }
  }

  @Test(timeout = 60000)
  public void authOverStartTls() throws Exception {
    // Backlog 1: this server takes a single connection.
    final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    final String[] seen = new String[3];  // AUTH user, password, message
    Thread t = new Thread(() -> {
      try (Socket s = ss.accept()) {
        smtpSession(s, seen);
      } catch (Exception e) {
        // A server failure ends up in seen[2], so checkMessage fails on it rather than the test
        // hanging.
        seen[2] = "server: " + e;
      }
    });
    t.start();
    Filemailers m = mailer(ss.getLocalPort(), 2);
    m.setAuthMechanism(0);
    m.setUser("call");
    m.setPassword("home");
    m.send();
    // join is bounded so that a stuck server cannot hold the test past 10 s; once the thread has
    // ended, its writes to seen are visible here.
    t.join(10000);
    ss.close();
    assertEquals("call", seen[0]);
    assertEquals("home", seen[1]);
    checkMessage(new MimeMessage(Session.getInstance(new Properties()),
        new ByteArrayInputStream(seen[2].getBytes(StandardCharsets.ISO_8859_1))));
    boolean certShown = false;
    for (Object e : events) certShown |= e instanceof FilemailersSSLServerAuthenticationEvent;
    assertTrue(certShown);
  }

  /** Test server: AUTH LOGIN and DATA are taken only after STARTTLS. */
  private static void smtpSession(Socket s, String[] seen) throws Exception {
    boolean tls = false;
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
    OutputStream out = s.getOutputStream();
    out.write("220 test ESMTP\r\n".getBytes());
    // Every reply is flushed as the loop steps; branches that wait for the client before the step
    // flush on their own.
    for (String line; (line = in.readLine()) != null; out.flush()) {
      String cmd = line.toUpperCase();
      if (cmd.startsWith("HELO") || cmd.startsWith("EHLO")) {
        // STARTTLS is offered only before TLS and AUTH LOGIN only after it.
        out.write((tls ? "250-test\r\n250 AUTH LOGIN\r\n" : "250-test\r\n250 STARTTLS\r\n").getBytes());
      } else if (cmd.equals("STARTTLS")) {
        out.write("220 ready\r\n".getBytes());
        out.flush();
        // autoClose true here: closing the TLS socket also closes s.
        SSLSocket ssl = (SSLSocket) TestKeys.serverContext().getSocketFactory().createSocket(s, "127.0.0.1", s.getPort(), true);
        ssl.setUseClientMode(false);
        ssl.startHandshake();
        in = new BufferedReader(new InputStreamReader(ssl.getInputStream(), StandardCharsets.ISO_8859_1));
        out = ssl.getOutputStream();
        tls = true;
      } else if (!tls) {
        out.write("530 STARTTLS first\r\n".getBytes());
      } else if (cmd.equals("AUTH LOGIN")) {
        // Each prompt is answered with one Base64 line, decoded first as the user and then as the
        // password.
        out.write("334 VXNlcm5hbWU6\r\n".getBytes());
        out.flush();
        seen[0] = new String(Base64.getDecoder().decode(in.readLine().trim()));
        out.write("334 UGFzc3dvcmQ6\r\n".getBytes());
        out.flush();
        seen[1] = new String(Base64.getDecoder().decode(in.readLine().trim()));
        out.write("235 ok\r\n".getBytes());
      } else if (cmd.equals("DATA")) {
        out.write("354 go\r\n".getBytes());
        out.flush();
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // One leading dot is removed from each line and CRLF is added back, so seen[2] parses as a
        // MIME message later.
        for (String l; !(l = in.readLine()).equals(".");) msg.write(((l.startsWith(".") ? l.substring(1) : l) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        seen[2] = msg.toString("ISO-8859-1");
        out.write("250 queued\r\n".getBytes());
      } else if (cmd.equals("QUIT")) {
        out.write("221 bye\r\n".getBytes());
        out.flush();
        return;
      } else {
        // Other commands, such as MAIL and RCPT, are refused until AUTH has set seen[0].
        out.write((seen[0] == null ? "530 auth first\r\n" : "250 ok\r\n").getBytes());
      }
    }
  }
}
