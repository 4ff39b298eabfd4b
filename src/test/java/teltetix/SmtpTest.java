package teltetix;

import static org.junit.Assert.*;

import TalvoLio.SmtpClient;
import TalvoLio.XmlException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Smtp: the licence check refuses; behind it SmtpClient reaches the Smtp listener. */
public class SmtpTest {

  private GreenMail mail;
  private int port;

  /**
   * Keeps connection status events, PI trail lines as "direction message" and errors as "code
   * description".
   */
  static class Recorder extends DefaultSmtpEventListener {
    List status = new ArrayList();
    List trail = new ArrayList();
    List errors = new ArrayList();
    public void connectionStatus(SmtpConnectionStatusEvent e) { status.add(e.connectionEvent); }
    public void PITrail(SmtpPITrailEvent e) { trail.add(e.direction + " " + e.message); }
    public void error(SmtpErrorEvent e) { errors.add(e.errorCode + " " + e.description); }
  }

  @Before
  public void start() {
    // dynamicPort replaces 3025 with a free port; the real one is read back after start.
    mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    mail.start();
    port = mail.getSmtp().getPort();
  }

  @After
  public void stop() {
    mail.stop();
  }

  @Test(timeout = 20000)
  public void licenceCheckRefusesConnect() throws Exception {
    Smtp smtp = new Smtp();
    smtp.setRuntimeLicense("ABCDEF");
    smtp.addSmtpEventListener(new Recorder());
    smtp.setMailServer("127.0.0.1");
    smtp.setMailPort(port);
    smtp.setTimeout(20);
    assertEquals(20, smtp.getTimeout());
    try {
      smtp.connect();
      fail("connect passed the licence check");
    } catch (TelteTixException e) {
      assertTrue(e.getCode() != 0);
    }
    // the setters that open the connection or send a command are refused the same way
    String[] commands = { null, "MAIL FROM:<a@localhost>", "RCPT TO:<b@localhost>", "DATA", "Subject: x\r\n\r\nbody\r\n." };
    for (int i = 0; i < commands.length; i++) {
      try {
        // A null entry stands for setConnected(true); every other entry is sent through
        // setCommand.
        if (commands[i] == null) smtp.setConnected(true); else smtp.setCommand(commands[i]);
        fail("passed the licence check: " + commands[i]);
      } catch (TelteTixException e) {
        assertTrue(e.getCode() != 0);
      }
    }
    assertFalse(smtp.isConnected());
    // The server received nothing, so no refused call reached it.
    assertEquals(0, mail.getReceivedMessages().length);
  }

  @Test(timeout = 20000)
  public void engineSendsAndDeliversEventsThroughSmtpListener() throws Exception {
    Smtp smtp = new Smtp();
    Recorder r = new Recorder();
    smtp.addSmtpEventListener(r);
    // Built on the Smtp object directly, the engine skips the licence check yet fires the listener
    // added to smtp.
    SmtpClient engine = new SmtpClient(smtp, smtp);
    engine.setHost("127.0.0.1");
    engine.setPort(port);
    engine.setSender("monitor@localhost");
    // Comma-separated; item(1) below is ops@localhost, as the trail check shows.
    engine.setTo("admin@localhost, ops@localhost");
    // an RCPT parameter the server refuses: reported as an error event, the send goes on
    new MessageRecipientList(engine.recipients, false).item(1).setOptions("NOTIFY=NEVER");
    engine.setSubject("Daily report");
    engine.setContentFile("All devices answered.\r\n");
    engine.send();
    assertTrue(mail.waitForIncomingEmail(5000, 1));
    assertEquals(1, mail.getReceivedMessages().length);
    MimeMessage m = mail.getReceivedMessages()[0];
    assertEquals("Daily report", m.getSubject());
    assertTrue(String.valueOf(m.getContent()).startsWith("All devices answered."));
    assertTrue(r.status.toString(), r.status.size() > 0);
    assertTrue(r.trail.toString(), r.trail.contains("0 MAIL FROM: <monitor@localhost>"));
    // Direction 0 marks lines sent to the server; the RCPT line carries its options.
    assertTrue(r.trail.toString(), r.trail.contains("0 RCPT TO: <ops@localhost> NOTIFY=NEVER"));
    assertEquals(1, r.errors.size());
    // Exactly one error, the 501 for NOTIFY=NEVER, while the message above was still delivered.
    assertTrue(r.errors.toString(), r.errors.get(0).toString().startsWith(SmtpClient.ERR_PROTOCOL + " SMTP protocol error. 501"));

    engine.setTo("");
    try {
      engine.send();
      fail("send without a recipient accepted");
    } catch (XmlException e) {
      assertEquals(SmtpClient.ERR_NO_RECIPIENT, new TelteTixException(e).getCode());
    }
  }
}
