package teltetix;

import java.util.EventListener;

/**
 * Receives the Xmlp events, one method per event.
 */
public interface XmlpEventListener extends EventListener {
  /**
   * Implementers must supply all twelve methods. Start and end element events carry the same four
   * fields, so both handlers read them alike.
   */
  public void characters(XmlpCharactersEvent e);
  public void comment(XmlpCommentEvent e);
  public void endElement(XmlpEndElementEvent e);
  public void endPrefixMapping(XmlpEndPrefixMappingEvent e);
  public void error(XmlpErrorEvent e);
  public void evalEntity(XmlpEvalEntityEvent e);
  public void ignorableWhitespace(XmlpIgnorableWhitespaceEvent e);
  public void meta(XmlpMetaEvent e);
  public void PI(XmlpPIEvent e);
  public void specialSection(XmlpSpecialSectionEvent e);
  public void startElement(XmlpStartElementEvent e);
  public void startPrefixMapping(XmlpStartPrefixMappingEvent e);
}
