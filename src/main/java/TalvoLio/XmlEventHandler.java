package TalvoLio;

/**
 * Receives the events of the XML parser (EntryBuilder).
 */
public interface XmlEventHandler {

  public void fireCharacters(byte[] text);

  public void fireComment(String text);

  public void fireStartElement(String namespace, String element, String qName, boolean isEmpty);

  public void fireEndElement(String namespace, String element, String qName, boolean isEmpty);

  public void fireStartPrefixMapping(String prefix, String uri);

  public void fireEndPrefixMapping(String prefix);

  public void fireError(int errorCode, String description);

  /** value[0] holds the entity's value; the handler may replace it. */
  public void fireEvalEntity(String entity, String[] value);

  public void fireIgnorableWhitespace(String text);

  public void fireMeta(String text);

  public void firePI(String text);

  public void fireSpecialSection(String sectionId, String text);
}
