package teltetix;

import static org.junit.Assert.*;

import TalvoLio.HtmlMimeMessage;
import TalvoLio.ImageItem;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Htmlmailer: the licence check refuses; behind it HtmlMimeMessage reaches the Htmlmailer listener. */
public class HtmlmailerTest {

  private GreenMail mail;
  private int port;

  static class Recorder extends DefaultHtmlmailerEventListener {
    List status = new ArrayList();
    List trail = new ArrayList();
    List errors = new ArrayList();
    public void error(HtmlmailerErrorEvent e) { errors.add(e.errorCode + " " + e.description); }
    public void connectionStatus(HtmlmailerConnectionStatusEvent e) { status.add(e.connectionEvent); }
    public void PITrail(HtmlmailerPITrailEvent e) { trail.add(e.direction + " " + e.message); }
  }

  @Before
  public void start() {
    // dynamicPort picks a free port instead of 3025, so the real port is read only after start.
    mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    mail.start();
    port = mail.getSmtp().getPort();
  }

  @After
  public void stop() {
    mail.stop();
  }

  @Test(timeout = 20000)
  public void licenceCheckRefusesSend() throws Exception {
    Htmlmailer mailer = new Htmlmailer();
    // Even with a runtime licence string set, the send is refused.
    mailer.setRuntimeLicense("ABCDEF");
    mailer.addHtmlmailerEventListener(new Recorder());
    mailer.setMailServer("127.0.0.1");
    mailer.setMailPort(port);
    mailer.setMessageHTML("<html><body>test</body></html>");
    mailer.setFrom("monitor@localhost");
    mailer.setSendTo("admin@localhost");
    try {
      mailer.send();
      fail("send passed the licence check");
    } catch (TelteTixException e) {
      assertTrue(e.getCode() != 0);
    }
    // the setters that open the connection or send a command are refused the same way
    String[] commands = { null, "MAIL FROM:<a@localhost>", "RCPT TO:<b@localhost>", "DATA", "Subject: x\r\n\r\nbody\r\n." };
    for (int i = 0; i < commands.length; i++) {
      try {
        if (commands[i] == null) mailer.setConnected(true); else mailer.setCommand(commands[i]);
        fail("passed the licence check: " + commands[i]);
      } catch (TelteTixException e) {
        assertTrue(e.getCode() != 0);
      }
    }
    // After every refusal nothing is connected and the mail server has received nothing.
    assertFalse(mailer.isConnected());
    assertEquals(0, mail.getReceivedMessages().length);
  }

  /** The engine with an HTML body naming one image, whose path is made absolute as the monitor does. */
  private HtmlMimeMessage prepare(Htmlmailer mailer) throws Exception {
    // A fixed folder under the temp dir is reused across runs; mkdirs and the overwrite tolerate
    // an existing one.
    File dir = new File(System.getProperty("java.io.tmpdir"), "htmlmailer-test");
    new File(dir, "img").mkdirs();
    FileOutputStream out = new FileOutputStream(new File(dir, "img/logo.gif"));
    out.write("GIF89a-test-image".getBytes());
    out.close();
    HtmlMimeMessage engine = new HtmlMimeMessage(mailer, mailer);
    engine.streaming = true; // ParseHTML, as Htmlmailer sets it up
    engine.setHtml("<html><body><p>Report</p><img src=\"img/logo.gif\"></body></html>");
    // Setting a file through this list writes through to the engine's ImageItem, as the getPath
    // check shows.
    HTMLImageList images = new HTMLImageList(engine.images, false);
    assertEquals(1, images.size());
    assertEquals("img/logo.gif", images.item(0).getFile());
    images.item(0).setFile(new File(dir, "img/logo.gif").getAbsolutePath());
    assertEquals(new File(dir, "img/logo.gif").getAbsolutePath(), ((ImageItem) engine.images.elementAt(0)).getPath());
    return engine;
  }

  @Test(timeout = 20000)
  public void engineSendsHtmlWithImageThroughHtmlmailerListener() throws Exception {
    Htmlmailer mailer = new Htmlmailer();
    Recorder r = new Recorder();
    mailer.addHtmlmailerEventListener(r);
    HtmlMimeMessage engine = prepare(mailer);
    engine.setHost("127.0.0.1");
    engine.setPort(port);
    engine.setSender("monitor@localhost");
    engine.setTo("admin@localhost, ops@localhost");
    // Item 1 is the second address, ops@localhost; only it gets the NOTIFY option.
    new MessageRecipientList(engine.recipients, false).item(1).setOptions("NOTIFY=NEVER");
    engine.setSubject("Report");
    engine.send();
    assertTrue(mail.waitForIncomingEmail(5000, 1));
    String raw = GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[0]);
    assertTrue(raw, raw.indexOf("<p>Report</p>") >= 0);
    assertTrue(raw, raw.indexOf("image/gif") >= 0);
    assertTrue(r.status.toString(), r.status.size() > 0);
    assertTrue(r.trail.toString(), r.trail.contains("0 RCPT TO: <admin@localhost>"));
    // Delivery succeeds while exactly one error event is still reported.
    assertEquals(1, r.errors.size());
  }

  @Test(timeout = 20000)
  public void imageTypeIsTakenFromTheLastDot() throws Exception {
    Htmlmailer mailer = new Htmlmailer();
    HtmlMimeMessage engine = new HtmlMimeMessage(mailer, mailer);
    engine.streaming = true;
    // The leading "../" dots are ignored, and "chart.v2.jpg" maps to jpeg from its last dot, not
    // from "v2".
    engine.setHtml("<html><body><img src=\"../img/logo.gif\"><img src=\"chart.v2.jpg\"></body></html>");
    assertEquals("image/gif", ((ImageItem) engine.images.elementAt(0)).getContentType());
    assertEquals("image/jpeg", ((ImageItem) engine.images.elementAt(1)).getContentType());
  }
}
