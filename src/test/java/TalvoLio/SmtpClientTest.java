package TalvoLio;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * The SMTP and HTML mail engines (what teltetix.Smtp, teltetix.Htmlmailer and elvovo.Filemailers
 * drive) against GreenMail, and against a small server for CRAM-MD5, STARTTLS and refused
 * recipients, which GreenMail does not offer.
 */
public class SmtpClientTest {
  static GreenMail greenMail;

  @BeforeClass
  public static void start() {
    // Port 0 with dynamicPort takes a free port at start, so the tests read it back from
    // getSmtp().getPort().
    greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    greenMail.start();
  }

  @AfterClass
  public static void stop() {
    greenMail.stop();
  }

  static <T extends SmtpClient> T setUp(T smtp, int port) throws Exception {
    smtp.setProxyType(3);
    smtp.setHost("127.0.0.1");
    smtp.setPort(port);
    smtp.setSender("Joe <joe@example.com>");
    smtp.setSubject("Test mail");
    return smtp;
  }

  @Test(timeout = 60000)
  public void plainMessageToTwoRecipientsWithAuthLogin() throws Exception {
    // greenMail is shared by the whole class, so reset drops messages from earlier tests that
    // getReceivedMessages would still return.
    greenMail.reset();
    greenMail.setUser("joe@example.com", "joe", "pw");
    NetTestSupport.Events ev = new NetTestSupport.Events();
    SmtpClient smtp = setUp(new SmtpClient(ev, null), greenMail.getSmtp().getPort());
    smtp.setTo("Ann <ann@example.com>, bob@example.com");
    // The leading dot has to be doubled by the client and stripped by the server; the assertion on
    // the second message checks it arrives unchanged.
    smtp.setContentFile("Hello,\r\n.a line with a leading dot\r\nBye\r\n");
    smtp.setAuthUser("joe");
    smtp.setAuthPassword("pw");
    smtp.send();
    assertTrue(ev.text(), ev.text().contains("trail 0 AUTH LOGIN") && ev.text().contains("trail 1 235"));
    MimeMessage[] got = greenMail.getReceivedMessages();
    // GreenMail stores one copy per recipient, so two recipients give two messages.
    assertEquals(2, got.length);
    assertEquals("Test mail", got[0].getSubject());
    // The display name "Ann" is expected to be dropped: the To header carries bare addresses only.
    assertEquals("ann@example.com, bob@example.com", got[0].getHeader("To", ","));
    String body = String.valueOf(got[1].getContent());
    assertTrue(body, body.contains("\r\n.a line with a leading dot\r\nBye"));
    smtp.disconnect();
  }

  @Test(timeout = 60000)
  public void htmlMessageWithEmbeddedImageAndFileAttachment() throws Exception {
    greenMail.reset();
    File dir = Files.createTempDirectory("html").toFile();
    // A small image whose bytes are compared unchanged with the received part further down.
    byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, '.', '.'};
    Files.write(new File(dir, "logo.gif").toPath(), gif);
    HtmlMimeMessage html = setUp(new HtmlMimeMessage(new NetTestSupport.Events(), null), greenMail.getSmtp().getPort());
    html.setTo("ann@example.com");
    html.streaming = true;
    html.setHtml("<html><body><p>Status <b>OK</b></p><img src=\"img/logo.gif\"/></body></html>");
    // as the monitor does: the parsed image path is made absolute before sending
    assertEquals("img/logo.gif", html.getImage(0).getPath());
    html.getImage(0).setPath(new File(dir, "logo.gif").getAbsolutePath());
    html.send();

    MimeMessage got = greenMail.getReceivedMessages()[0];
    assertTrue(got.getContentType(), got.getContentType().startsWith("multipart/related"));
    MimeMultipart related = (MimeMultipart) got.getContent();
    // The related part holds the alternative text/HTML part first and the image second.
    assertEquals(2, related.getCount());
    MimeMultipart alt = (MimeMultipart) related.getBodyPart(0).getContent();
    assertTrue(String.valueOf(alt.getBodyPart(0).getContent()).contains("Status OK"));
    String htmlText = String.valueOf(alt.getBodyPart(1).getContent());
    BodyPart image = related.getBodyPart(1);
    String cid = image.getHeader("Content-Id")[0];
    // Content-Id carries angle brackets, which are cut off for the cid: reference, e.g. "<x1>"
    // gives src="cid:x1".
    assertTrue(htmlText, htmlText.contains("src=\"cid:" + cid.substring(1, cid.length() - 1) + "\""));
    assertTrue(image.getContentType().startsWith("image/gif"));
    assertArrayEquals(gif, image.getInputStream().readAllBytes());

    // a text message with a file attachment
    greenMail.reset();
    File report = new File(dir, "report.txt");
    Files.write(report.toPath(), "line 1\r\n.line 2\r\n".getBytes());
    HtmlMimeMessage mail = setUp(new HtmlMimeMessage(null, null), greenMail.getSmtp().getPort());
    mail.setTo("bob@example.com");
    mail.setPlainText("See the attached report.");
    mail.addAttachment(report.getPath());
    mail.send();
    MimeMultipart parts = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
    assertEquals(2, parts.getCount());
    assertEquals("See the attached report.", String.valueOf(parts.getBodyPart(0).getContent()).trim());
    BodyPart file = parts.getBodyPart(1);
    assertEquals(Part.ATTACHMENT, file.getDisposition());
    assertEquals("report.txt", file.getFileName());
    assertEquals("line 1\r\n.line 2\r\n", new String(file.getInputStream().readAllBytes()));
  }

  @Test(timeout = 60000)
  public void cramMd5OverStartTlsAndRefusedRecipients() throws Exception {
    TestSmtpServer server = new TestSmtpServer();
    NetTestSupport.Events ev = new NetTestSupport.Events();
    SmtpClient smtp = setUp(new SmtpClient(ev, null), server.port);
    // This replaces the proxy type set in setUp; the server log must show TLS before AUTH OK.
    smtp.setProxyType(2);
    // Only the server's CRAM-MD5 branch logs "AUTH OK", so the assertions expect this value to
    // select that mechanism.
    smtp.authType = 1;
    smtp.setAuthUser("joe");
    smtp.setAuthPassword("pw");
    // bad@ is refused with 550, yet the send completes for ann; the refusal shows up as an error
    // event rather than an exception.
    smtp.setTo("ann@example.com, bad@example.com");
    smtp.setContentFile("Over TLS\r\n");
    smtp.send();
    String log = server.log.toString();
    assertTrue(log, log.contains("TLS") && log.contains("AUTH OK joe") && log.contains("DATA ann@example.com"));
    assertTrue(log, log.indexOf("TLS") < log.indexOf("AUTH OK"));
    assertTrue(log, log.contains("Subject: Test mail") && log.contains("Over TLS"));
    assertTrue(ev.text(), ev.text().contains("cert CN=localhost"));
    assertTrue(ev.text(), ev.text().contains("error 161 SMTP protocol error. 550"));

    // With no accepted recipient left, send throws instead of just reporting an error event.
    smtp.setTo("bad@example.com");
    try {
      smtp.send();
      fail("refused recipient accepted");
    } catch (XmlException e) {
      assertEquals(SmtpClient.ERR_PROTOCOL, e.code);
    }
    server.close();
  }

  @Test
  public void headerValuesWithAndWithoutBlank() {
    HeaderParser hp = new HeaderParser("A: one\r\nB:two\r\nC:  three\r\n four\r\n");
    hp.parse();
    // " four" is a folded continuation of C: the blanks after the colon are dropped and the fold
    // joins with one space, so "  three\r\n four" gives "three four".
    assertEquals(3, hp.count);
    assertEquals("one", hp.getValue(0));
    assertEquals("two", hp.getValue(1));
    assertEquals("three four", hp.getValue(2));
  }

  /** One-connection-at-a-time SMTP server with STARTTLS, AUTH CRAM-MD5 and refused "bad" recipients. */
  static class TestSmtpServer extends Thread {
    final ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    final int port = listener.getLocalPort();
    final StringBuffer log = new StringBuffer();

    TestSmtpServer() throws Exception {
      // A daemon thread, so a server still blocked in accept cannot keep the JVM alive.
      setDaemon(true);
      start();
    }

    void close() throws Exception {
      listener.close();
    }

    public void run() {
      try {
        while (true) {
          try (Socket s = listener.accept()) {
            session(s);
          } catch (Exception e) {
            log.append("failed ").append(e).append('\n');
            // After close, accept fails and this ends the thread; other session failures are
            // logged and the next connection is accepted.
            if (listener.isClosed()) return;
          }
        }
      } catch (Exception e) {
      }
    }

    void session(Socket s) throws Exception {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
      OutputStream out = s.getOutputStream();
      String rcpts = "";
      reply(out, "220 test ESMTP");
      for (String line; (line = in.readLine()) != null; ) {
        // The upper-case copy is used only for matching; the original line is kept to cut out the
        // address.
        String cmd = line.toUpperCase();
        if (cmd.startsWith("EHLO")) reply(out, "250-test\r\n250-AUTH LOGIN CRAM-MD5\r\n250 STARTTLS");
        else if (cmd.startsWith("HELO") || cmd.startsWith("MAIL") || cmd.startsWith("RSET")) {
          rcpts = "";
          reply(out, "250 OK");
        } else if (cmd.equals("STARTTLS")) {
          reply(out, "220 go ahead");
          // autoClose false leaves the plain socket open when the TLS socket closes;
          // try-with-resources in run closes it.
          SSLSocket tls = (SSLSocket) NetTestSupport.serverContext().getSocketFactory().createSocket(s, null, s.getPort(), false);
          // Server mode must be set before the handshake starts.
          tls.setUseClientMode(false);
          tls.startHandshake();
          in = new BufferedReader(new InputStreamReader(tls.getInputStream(), "ISO-8859-1"));
          out = tls.getOutputStream();
          log.append("TLS\n");
        } else if (cmd.equals("AUTH CRAM-MD5")) {
          String challenge = "<1896.697170952@test>";
          reply(out, "334 " + Base64.getEncoder().encodeToString(challenge.getBytes()));
          // The answer is "user hexdigest": HMAC-MD5 over the challenge, keyed with the password,
          // as 32 lowercase hex digits from 16 bytes.
          String[] answer = new String(Base64.getDecoder().decode(in.readLine())).split(" ");
          Mac mac = Mac.getInstance("HmacMD5");
          mac.init(new SecretKeySpec("pw".getBytes(), "HmacMD5"));
          StringBuilder hex = new StringBuilder();
          for (byte b : mac.doFinal(challenge.getBytes())) hex.append(String.format("%02x", b));
          boolean ok = answer[1].equals(hex.toString());
          if (ok) log.append("AUTH OK ").append(answer[0]).append('\n');
          reply(out, ok ? "235 OK" : "535 failed");
        } else if (cmd.startsWith("RCPT")) {
          boolean bad = cmd.contains("BAD@");
          if (!bad) rcpts += line.substring(line.indexOf('<') + 1, line.indexOf('>'));
          reply(out, bad ? "550 no such user" : "250 OK");
        } else if (cmd.equals("DATA")) {
          if (rcpts.length() == 0) {
            reply(out, "554 no valid recipients");
            continue;
          }
          reply(out, "354 go ahead");
          log.append("DATA ").append(rcpts).append('\n');
          // Lines are logged as sent, without removing stuffed dots.
          for (String d; !(d = in.readLine()).equals("."); ) log.append(d).append('\n');
          reply(out, "250 queued");
        } else if (cmd.equals("QUIT")) {
          reply(out, "221 bye");
          return;
        } else reply(out, "500 unknown");
      }
    }

    static void reply(OutputStream out, String text) throws Exception {
      out.write((text + "\r\n").getBytes("ISO-8859-1"));
      out.flush();
    }
  }
}
