/*
 * Anything that can block its caller for a given number of seconds.
 */
package TalvoLio;

public interface WaitableClient {
  void waitFor(int seconds) throws XmlException;
}
