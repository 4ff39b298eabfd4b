/*
 * Callback contract with nineteen handlers covering the connection lifecycle and its status,
 * errors, response metadata such as headers, cookies, redirects and status, and document parsing
 * events. The parsing events cover elements, prefix mappings, character data, ignorable
 * whitespace, comments, PIs, entities, meta and special sections. Implementers must define every
 * handler.
 */
package teltetix;

import java.util.EventListener;

public interface RestEventListener extends EventListener {
  // Public methods
  public void characters(RestCharactersEvent event);
  public void comment(RestCommentEvent event);
  public void connected(RestConnectedEvent event);
  public void connectionStatus(RestConnectionStatusEvent event);
  public void disconnected(RestDisconnectedEvent event);
  public void endElement(RestEndElementEvent event);
  public void endPrefixMapping(RestEndPrefixMappingEvent event);
  public void error(RestErrorEvent event);
  public void evalEntity(RestEvalEntityEvent event);
  public void header(RestHeaderEvent event);
  public void ignorableWhitespace(RestIgnorableWhitespaceEvent event);
  public void meta(RestMetaEvent event);
  public void PI(RestPIEvent event);
  public void redirect(RestRedirectEvent event);
  public void setCookie(RestSetCookieEvent event);
  public void specialSection(RestSpecialSectionEvent event);
  public void startElement(RestStartElementEvent event);
  public void startPrefixMapping(RestStartPrefixMappingEvent event);
  public void status(RestStatusEvent event);
}
