package TalvoLio;

/**
 * The SSL settings of a connection. Every setter and most getters may throw XmlException;
 * isSslClientMode, isUseDefaultCredentials and getSslCertStore do not.
 */
public interface SessionSettings {

  void setSslProvider(String domain) throws XmlException;

  String getSslProvider() throws XmlException;

  void setSslCipherStrength(int timeoutCount) throws XmlException;

  int getSslCipherStrength() throws XmlException;

  void setSslEnabledProtocols(int port) throws XmlException;

  int getSslEnabledProtocols() throws XmlException;

  void setSslSecurityFlags(int bufferSize) throws XmlException;

  int getSslSecurityFlags() throws XmlException;

  void setCloseStreamAfterTransfer(boolean closeStreamAfterTransfer) throws XmlException;

  boolean isCloseStreamAfterTransfer() throws XmlException;

  boolean isSslClientMode();

  boolean isUseDefaultCredentials();

  void setSslCertStore(CertificateStore handler) throws XmlException;

  CertificateStore getSslCertStore();
}
