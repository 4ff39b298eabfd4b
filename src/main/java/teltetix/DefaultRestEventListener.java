/*
 * Gives RestEventListener a do-nothing implementation: each of its nineteen methods has an empty
 * body, so a subclass overrides only the events it cares about and every other event passes
 * without effect.
 */
package teltetix;

public class DefaultRestEventListener implements RestEventListener {
  public void characters(RestCharactersEvent e) {};
  public void comment(RestCommentEvent e) {};
  public void connected(RestConnectedEvent e) {};
  public void connectionStatus(RestConnectionStatusEvent e) {};
  public void disconnected(RestDisconnectedEvent e) {};
  /**
   * Start and end callbacks are separate empty methods, so a subclass may override one of a pair
   * and leave the other doing nothing.
   */
  public void endElement(RestEndElementEvent e) {};
  public void endPrefixMapping(RestEndPrefixMappingEvent e) {};
  /**
   * An error passed here is dropped unless a subclass overrides this method.
   */
  public void error(RestErrorEvent e) {};
  public void evalEntity(RestEvalEntityEvent e) {};
  public void header(RestHeaderEvent e) {};
  public void ignorableWhitespace(RestIgnorableWhitespaceEvent e) {};
  public void meta(RestMetaEvent e) {};
  public void PI(RestPIEvent e) {};
  public void redirect(RestRedirectEvent e) {};
  public void setCookie(RestSetCookieEvent e) {};
  public void specialSection(RestSpecialSectionEvent e) {};
  public void startElement(RestStartElementEvent e) {};
  public void startPrefixMapping(RestStartPrefixMappingEvent e) {};
  public void status(RestStatusEvent e) {};
}
