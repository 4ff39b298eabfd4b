package TalvoLio;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

/**
 * The XML parser behind the Xmlp component, set up and fed as the monitor's XmlTreeReader does:
 * one line at a time without line ends, then finish.
 */
public class XmlParserTest {

  /** Records the parser's events, one per line. */
  static class Recorder implements XmlEventHandler {
    StringBuffer log = new StringBuffer();
    EntryBuilder parser;

    Recorder() {
      parser = new EntryBuilder(this, this);
      // The settings the Xmlp constructor applies.
      parser.setBuildDom(true);
      parser.trimWhitespace = true;
      parser.namespaceAware = true;
      parser.moveTo("");
    }

    void feed(String[] lines) {
      for (int i = 0; i < lines.length; i++) parser.parseString(lines[i]);
    }

    public void fireCharacters(byte[] text) { log.append("C(" + new String(text) + ")\n"); }
    public void fireComment(String text) { log.append("COMMENT(" + text + ")\n"); }
    public void fireStartElement(String ns, String local, String qName, boolean empty) {
      log.append("S(" + ns + "," + local + "," + qName + "," + empty);
      Vector attrs = parser.getCurrentAttributes();
      for (int i = 0; i < attrs.size(); i++) {
        XmlAttribute a = (XmlAttribute) attrs.elementAt(i);
        log.append(" " + a.prefix + ":" + a.name + "{" + a.uri + "}=" + a.value);
      }
      log.append(")\n");
    }
    public void fireEndElement(String ns, String local, String qName, boolean empty) {
      log.append("E(" + ns + "," + local + "," + qName + "," + empty + ")\n");
    }
    public void fireStartPrefixMapping(String prefix, String uri) { log.append("SP(" + prefix + "," + uri + ")\n"); }
    public void fireEndPrefixMapping(String prefix) { log.append("EP(" + prefix + ")\n"); }
    public void fireError(int code, String description) { log.append("ERR(" + code + ")\n"); }
    public void fireEvalEntity(String entity, String[] value) { log.append("ENT(" + entity + "," + value[0] + ")\n"); }
    public void fireIgnorableWhitespace(String text) { log.append("WS\n"); }
    public void fireMeta(String text) { log.append("META(" + text + ")\n"); }
    public void firePI(String text) { log.append("PI(" + text + ")\n"); }
    public void fireSpecialSection(String id, String text) { log.append("SEC(" + id + "," + text + ")\n"); }
  }

  @Test(timeout = 10000)
  public void documentFedLineByLineGivesEvents() {
    Recorder r = new Recorder();
    r.feed(new String[] {
      "<?xml version=\"1.0\"?>",
      "<!-- models -->",
      "<models xmlns=\"urn:m\" xmlns:v=\"urn:v\">",
      "  <model id=\"a&amp;b\" v:rev=\"2\">Silk&#x57;orm",
      "  3800</model>",
      "  <v:empty note='x\"y'/>",
      "  <![CDATA[<raw>]]>",
      "</models>" });
    r.parser.finish();
    // The default namespace applies to unprefixed elements without an error, hex character
    // references are decoded, and each prefix goes out of scope by its own name.
    assertEquals("PI(xml version=\"1.0\")\n"
        + "COMMENT( models )\n"
        + "SP(,urn:m)\n"
        + "SP(v,urn:v)\n"
        + "S(urn:m,models,models,false)\n"
        + "WS\n"
        + "ENT(amp,&)\n"
        + "S(urn:m,model,model,false :id{}=a&b v:rev{urn:v}=2)\n"
        + "C(Silk)\n"
        + "ENT(#x57,W)\n"
        + "C(Worm  3800)\n"
        + "E(urn:m,model,model,false)\n"
        + "WS\n"
        + "S(urn:v,empty,v:empty,true :note{}=x\"y)\n"
        + "E(urn:v,empty,v:empty,true)\n"
        + "WS\n"
        + "SEC(CDATA,<raw>)\n"
        + "E(urn:m,models,models,false)\n"
        + "EP(v)\n"
        + "EP()\n", r.log.toString());

    // The DOM built on the way: the element's text, its namespace and attributes.
    r.parser.moveTo("/models/model");
    assertEquals("SilkWorm  3800", r.parser.getText());
    assertEquals("urn:m", r.parser.getNamespaceUri());
    assertEquals("a&b", r.parser.getAttributeValue("id"));
    assertEquals("/models/model", r.parser.getPath());
  }

  @Test(timeout = 10000)
  public void prefixesLeaveScopeWithTheirElement() {
    Recorder r = new Recorder();
    r.feed(new String[] { "<r>", "<a xmlns:p=\"urn:p\"><p:x/></a>", "<p:y/>", "</r>" });
    r.parser.finish();
    String log = r.log.toString();
    assertTrue(log, log.indexOf("S(urn:p,x,p:x,true)") > 0);
    // After </a> the prefix p is unknown again: error 202 is reported and parsing goes on.
    assertTrue(log, log.indexOf("EP(p)\nERR(202)\nS(,y,p:y,true)") > 0);
    assertEquals(0, r.parser.getNamespaceCount());
  }

  @Test(timeout = 10000)
  public void innerDeclarationOfAPrefixWins() {
    Recorder r = new Recorder();
    r.feed(new String[] { "<r xmlns:p=\"urn:1\">", "<a xmlns:p=\"urn:2\"><p:x/></a>", "<p:y/>", "</r>" });
    r.parser.finish();
    String log = r.log.toString();
    assertTrue(log, log.indexOf("S(urn:2,x,p:x,true)") > 0);
    assertTrue(log, log.indexOf("S(urn:1,y,p:y,true)") > 0);
  }

  @Test(timeout = 10000)
  public void malformedDocumentsGiveTheParsersError() {
    Recorder r = new Recorder();
    try {
      r.feed(new String[] { "<a>", "<b>", "</a>" });
      fail("unbalanced tag accepted");
    } catch (XmlException e) {
      assertEquals(EntryBuilder.ERR_UNBALANCED_TAG, e.code);
    }

    r = new Recorder();
    r.feed(new String[] { "<a>", "<b/>" });
    try {
      r.parser.finish();
      fail("unclosed element accepted");
    } catch (XmlException e) {
      assertEquals(EntryBuilder.ERR_UNCLOSED_ELEMENTS, e.code);
    }

    r = new Recorder();
    r.feed(new String[] { "<a/>", "<!-- open" });
    try {
      r.parser.finish();
      fail("input ending inside a comment accepted");
    } catch (XmlException e) {
      assertEquals(EntryBuilder.ERR_INVALID_END_STATE, e.code);
    }

    r = new Recorder();
    try {
      r.parser.finish();
      fail("empty input accepted");
    } catch (XmlException e) {
      assertEquals(EntryBuilder.ERR_NO_DOM, e.code);
    }
  }

  @Test(timeout = 10000)
  public void rssImageTextIsEscaped() {
    RssChannel channel = new RssChannel("news", "");
    channel.setImageTitle("A & <B>");
    channel.setImageUrl("http://example.com/i.png");
    channel.setImageLink("http://example.com/?a=1&b=2");
    StringBuffer xml = new StringBuffer();
    channel.appendImage(xml);
    assertTrue(xml.toString(), xml.toString().contains("<title>A &amp; &lt;B&gt;</title>"));
    assertTrue(xml.toString(), xml.toString().contains("<link>http://example.com/?a=1&amp;b=2</link>"));
  }
}
