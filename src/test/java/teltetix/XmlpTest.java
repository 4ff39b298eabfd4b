package teltetix;

import static org.junit.Assert.*;

import TalvoLio.EntryBuilder;
import TalvoLio.XmlException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Xmlp: the licence check refuses; behind it EntryBuilder reaches the Xmlp listener. */
public class XmlpTest {

  /** Records the events as short strings; throws from characters when asked to. */
  static class Recorder implements XmlpEventListener {
    List log = new ArrayList();
    List attrs = new ArrayList();
    EntryBuilder engine;
    boolean fail;
    public void startElement(XmlpStartElementEvent e) {
      log.add("start " + e.element);
      // The list built with true must refuse add; a success would put a marker into attrs and
      // break the attribute check.
      XMLAttributeList l = new XMLAttributeList(engine.getCurrentAttributes(), true);
      for (int i = 0; i < l.size(); i++) attrs.add(l.item(i).getName() + "=" + l.item(i).getValue());
      try {
        l.add(new XMLAttribute());
        attrs.add("read-only list written");
      } catch (UnsupportedOperationException refused) {
      }
    }
    public void endElement(XmlpEndElementEvent e) { log.add("end " + e.element); }
    public void characters(XmlpCharactersEvent e) {
      // Set by the cause test: the exception must come back as the cause of the XmlException.
      if (fail) throw new IllegalStateException("listener failed");
      log.add("text " + new String(e.text));
    }
    public void error(XmlpErrorEvent e) { log.add("error " + e.errorCode); }
    /**
     * The remaining events are ignored.
     */
    public void comment(XmlpCommentEvent e) {}
    public void endPrefixMapping(XmlpEndPrefixMappingEvent e) {}
    public void evalEntity(XmlpEvalEntityEvent e) {}
    public void ignorableWhitespace(XmlpIgnorableWhitespaceEvent e) {}
    public void meta(XmlpMetaEvent e) {}
    public void PI(XmlpPIEvent e) {}
    public void specialSection(XmlpSpecialSectionEvent e) {}
    public void startPrefixMapping(XmlpStartPrefixMappingEvent e) {}
  }

  @Test(timeout = 10000)
  public void licenceCheckRefusesFirstOperation() {
    Xmlp x = new Xmlp();
    x.setRuntimeLicense("ABCDEF");
    try {
      x.input("<a/>");
      fail("input passed the licence check");
    } catch (TelteTixException e) {
      assertTrue(e.getCode() != 0);
    }
    // The refused key still reads back unchanged; "-" then reads back as an empty string.
    assertEquals("ABCDEF", x.getRuntimeLicense());
    x.setRuntimeLicense("-");
    assertEquals("", x.getRuntimeLicense());
  }

  @Test(timeout = 10000)
  public void engineDeliversEventsAndAttributesThroughListener() throws Exception {
    Xmlp x = new Xmlp();
    Recorder r = new Recorder();
    x.addXmlpEventListener(r);
    r.engine = new EntryBuilder(x, x);
    r.engine.setBuildDom(true); // as Xmlp sets it up
    // The document is split over two feeds; &amp; must reach the attribute value as &.
    r.engine.feed("<root><item id=\"7\" name=\"a&amp;b\">hi</item>");
    r.engine.feed("</root>");
    r.engine.finish();
    assertEquals("[start root, start item, text hi, end item, end root]", r.log.toString());
    assertEquals("[id=7, name=a&b]", r.attrs.toString());

    r.log.clear();
    // A fresh engine, because the first one was finished.
    r.engine = new EntryBuilder(x, x);
    r.engine.namespaceAware = true;
    try {
      r.engine.feed("<a><b></a>");
      fail("unbalanced tag accepted");
    } catch (XmlException e) {
      // The mismatched end tag throws from feed itself, with code 201 once wrapped.
      assertEquals(201, new TelteTixException(e).getCode());
    }
  }

  @Test(timeout = 10000)
  public void listenerExceptionKeepsItsCause() throws Exception {
    Xmlp x = new Xmlp();
    Recorder r = new Recorder();
    r.fail = true;
    x.addXmlpEventListener(r);
    r.engine = new EntryBuilder(x, x);
    try {
      r.engine.feed("<a>text</a>");
      fail("listener exception swallowed");
    } catch (XmlException e) {
      TelteTixException t = new TelteTixException(e);
      assertTrue(t.getCause() instanceof IllegalStateException);
    }
  }
}
