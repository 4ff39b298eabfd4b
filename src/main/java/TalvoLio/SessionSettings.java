package TalvoLio;

/**
 * Every setter and most getters may throw XmlException; isConnected, isStreaming and getHandler do
 * not.
 */
public interface SessionSettings {

  void setDomain(String domain) throws XmlException;

  String getDomain() throws XmlException;

  void setTimeoutCount(int timeoutCount) throws XmlException;

  int getTimeoutCount() throws XmlException;

  void setPort(int port) throws XmlException;

  int getPort() throws XmlException;

  void setBufferSize(int bufferSize) throws XmlException;

  int getBufferSize() throws XmlException;

  void setCloseStreamAfterTransfer(boolean closeStreamAfterTransfer) throws XmlException;

  boolean isCloseStreamAfterTransfer() throws XmlException;

  boolean isConnected();

  boolean isStreaming();

  void setHandler(CertificateStore handler) throws XmlException;

  CertificateStore getHandler();
}
