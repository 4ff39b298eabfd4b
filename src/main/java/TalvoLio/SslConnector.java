package TalvoLio;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

/**
 *  This class contains methods common to all components using SSL connections.
 */

public class SslConnector extends EventLoopClient
{
  // Protocol constants
  public static final String[] protocolNames = {"TLSv1", "SSLv3", "SSLv2Hello", "" };
  /**
   * Indexed in parallel with protocolNames.
   */
  public static final int[] protocolFlags = {0x00C0, 0x0030, 0x000C, 0x0003 };

  // Ssl settings

  /**
   *  Specifies the secure protocol to use.
   */
  public String protocol = "TLS";

  /**
   *  Path of the key store.
   */
  public String keyStore = "";

  /**
   *  The algorithm to use for the key manager factory.
   */
  public String keyManagerAlgorithm = "SunX509";

  /**
   *  The algorithm to use for the trust manager factory.
   */
  public String trustManagerAlgorithm = keyManagerAlgorithm;

  public String password = "";

  /**
   *  Error to be rethrown by throwPendingError.
   */
  public XmlException pendingError;

  /**
   *  Minimum key strength in bits of the enabled cipher suites; 0 disables filtering.
   */
  public int minStrength;

  public int maxSize = 255;

  /**
   *  The cipher suites to enable. '*' as the first entry selects every cipher suite supported by the socket.
   */
  public String[] cipherSuites = {"*"};

  public SSLSocket sslSocket;
  public Socket socket;
  public X509Certificate certificate = null;
  public byte[] defaultBytes = ClientBase.emptyBytes;

  /**
   *  This property specifies the store of trusted certificates.
   */
  public CertificateStore certificateSource = null;
  public EventLoopClient parent;

  /** The server certificate accepted without a check, as raw bytes; "*" accepts any. */
  private XmlWriter acceptedCertificate = new XmlWriter();

  /** The server certificate received in the last handshake. */
  public byte[] outBuffer = ClientBase.EMPTY_BYTES;

  public void setCertificateBytes(byte[] data)
  {
    acceptedCertificate.load(StringUtil.copyOf(data));
  }

  public void writeRange(byte[] data, int offset, int length)
  {
    acceptedCertificate.load(StringUtil.copyRange(data, offset, length));
  }

  public byte[] getSslInBuffer()
  {
    return acceptedCertificate.toByteArray();
  }

  public void log(String message)
  {}

  public void onError(XmlException exception, Object host, Object sslSocket)
  {
  }

  public void onCertificate(byte[] data, String host, String subject, String issuer, boolean[] accept){}
  public void onData(byte[] data, String host, String subject, String issuer, boolean[] accept){}

  public SslConnector(EventLoopClient parent, Object thread)
  {
    super(thread);
    this.parent = parent;
  }

  public SslConnector() throws Exception
  {
    super(null);
    this.parent = null;
  }

  // Reads the key strength in bits from a cipher suite name such as TLS_RSA_WITH_RC4_128_MD5.
  private int getCipherStrength(String suite)
  {
    String upper = suite.toUpperCase();
    int strength = 0;
    int withIndex = upper.indexOf("_WITH_");
    if (withIndex != -1)
    {
      int start = withIndex + "_WITH_".length();
      String cipher = upper.substring(start);
      int end;
      if (cipher.startsWith("FORTEZZA_CBC"))
      {
        strength = 96;
        end = start + "FORTEZZA_CBC".length();
      }
      else if (cipher.startsWith("IDEA_CBC"))
      {
        strength = 128;
        end = start + "IDEA_CBC".length();
      }
      else if (cipher.startsWith("RC2_CBC"))
      {
        end = start + "RC2_CBC".length();
      }
      else if (cipher.startsWith("RC4"))
      {
        end = start + "RC4".length();
      }
      else if (cipher.startsWith("DES40_CBC"))
      {
        strength = 40;
        end = start + "DES40_CBC".length();
      }
      else if (cipher.startsWith("DES_CBC"))
      {
        strength = 56;
        end = start + "DES_CBC".length();
      }
      else if (cipher.startsWith("3DES_EDE_CBC"))
      {
        strength = 168;
        end = start + "3DES_EDE_CBC".length();
      }
      else
        end = -1;
      // The last numeric token wins.
      StringTokenizer tokenizer = new StringTokenizer(upper.substring(end + 1), "_");
      while(tokenizer.hasMoreTokens())
      {
        try
        {
          strength = Integer.parseInt(tokenizer.nextToken());
        }
        catch (Exception e) {}
      }
    }
    return strength;
  }

  private String[] filterCipherSuites()
  {
    // An empty list is returned as-is, which enables no suites. Only the first entry is checked
    // for "*".
    if (cipherSuites.length == 0) return cipherSuites;
    String[] suites = cipherSuites[0].equals("*") ? sslSocket.getSupportedCipherSuites() : cipherSuites;
    // A minStrength of 0 skips filtering. Otherwise suites whose strength reads as 0 are dropped.
    if (minStrength != 0)
    {
      Vector filtered = new Vector();
      for(int i = 0; i < suites.length; i++)
      {
        String suite = suites[i];
        if (getCipherStrength(suite) >= minStrength) filtered.addElement(suite);
      }
      return (String[])filtered.toArray(new String[filtered.size()]);
    }
    return suites;
  }

  public void resetContext()
  {
  }

  public void initContext() throws XmlException
  {
  }

  public void enableCipherSuites(boolean useClientMode)
  {
    String[] enabledSuites = filterCipherSuites();
    StringBuffer buffer = new StringBuffer();
    for(int i = 0; i < enabledSuites.length; i++)
    {
      buffer.append(enabledSuites[i]);
      if (i < enabledSuites.length - 1) buffer.append("; ");
    }
    log("Enabling requested cipher suites [" + buffer + "]");
    sslSocket.setEnabledCipherSuites(enabledSuites);
    sslSocket.setUseClientMode(useClientMode);
  }

  public boolean isSslSocket(Socket socket)
  {
    return socket instanceof SSLSocket;
  }

  public void attachSocket(Socket socket, boolean useClientMode) throws XmlException
  {
  }

  /**
   * The error is cleared before it is thrown, so each pending error is thrown only once.
   */
  public void throwPendingError() throws XmlException
  {
    if (pendingError != null)
    {
      log(pendingError.getMessage());
      XmlException tp = pendingError;
      pendingError = null;
      throw tp;
    }
  }

  /**
   *  Sets the secure protocol to use; '*' selects TLS.
   */
  public void setProtocol(String newProtocol)
  {
    // "*" is mapped to TLS after normalization.
    protocol = StringUtil.normalize(newProtocol);
    if (protocol.equals("*"))
      protocol = "TLS";
  }

  /**
   *  Sets the path of the key store and reinitializes the SSL context.
   *
   * @throws XmlException
   */
  public void setKeyStore(String newKeyStore) throws XmlException
  {
    // The context is reset and initialised again after each change, so the new store is used from
    // then on.
    keyStore = StringUtil.normalize(newKeyStore);
    resetContext();
    initContext();
  }

  public void setCertificateSource(CertificateStore newCertificateSource) throws XmlException
  {
    certificateSource = newCertificateSource;
    resetContext();
    initContext();
  }

  private void loadCertificate(byte[] encoded) throws XmlException
  {
    try
    {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      // The bytes are parsed as DER or PEM. Any failure is rethrown wrapped in
      // an XmlException.
      InputStream stream = new ByteArrayInputStream(encoded);
      certificate = (X509Certificate)factory.generateCertificate(stream);
    }
    catch (Exception e)
    {
      throw new XmlException(e);
    }
  }

  /**
   *  Loads the certificate from its encoded form.
   *
   * @param encodedCertificate
   * @throws XmlException
   */
  public void setCertificate(byte[] encodedCertificate) throws XmlException
  {
    loadCertificate(StringUtil.copyOf(encodedCertificate));
  }

  /**
   *  Loads the certificate from a range of its encoded form.
   *
   * @param encodedCertificate
   * @param offset
   * @param length
   * @throws XmlException
   */
  public void setCertificate(byte[] encodedCertificate, int offset, int length) throws XmlException
  {
    loadCertificate(StringUtil.copyRange(encodedCertificate, offset, length));
  }

  /**
   *  Returns the encoded certificate.
   *
   * @return The encoded certificate, or the default bytes if it cannot be encoded.
   */
  public byte[] getCertificate()
  {

    // If no certificate is loaded, or encoding fails, the exception is swallowed and emptyBytes is
    // returned.
    try
    {
      byte[] encoded = certificate.getEncoded();
      return encoded;
    }
    catch (Exception ce)
    {}

    return ClientBase.emptyBytes;
  }

  /**
   *  Specifies a semicolon-delimited list of cipher suites that should be used.
   *  By default, '*' is used hence, any cipher suite available on the platform is used.
   */
  public void setCipherSuites(String newCipherSuites)
  {
    Vector suites = new Vector();
    newCipherSuites = StringUtil.normalize(newCipherSuites);
    StringTokenizer tokenizer = new StringTokenizer(newCipherSuites, ";");
    while(tokenizer.hasMoreTokens())
    {
      // Tokens are trimmed. A blank segment such as "a; ;b" yields an empty entry.
      String cs = tokenizer.nextToken().trim();
      suites.addElement(cs);
    }
    cipherSuites = (String[])suites.toArray(new String[suites.size()]);
  }

  /**
   *  Specifies a semicolon-delimited list of cipher suites that are used.
   *
   * @return Cipher Suites
   */
  public String getCipherSuites()
  {
    StringBuffer buffer = new StringBuffer();
    for(int i = 0; i < cipherSuites.length; i++)
    {
      buffer.append(cipherSuites[i]);
      // The "; " separator lets setCipherSuites read this output back, because it trims each
      // token.
      if (i < cipherSuites.length - 1) buffer.append("; ");
    }
    return buffer.toString();
  }

  /**
   *  Attaches the socket, enables the cipher suites and performs the SSL handshake.
   *
   * @param socket
   * @param useClientMode
   * @param waitForHandshake
   * @param enableSessionCreation
   * @param reused
   * @return The SSL socket.
   * @throws XmlException
   */
  public Socket connect(Socket socket, boolean useClientMode, boolean waitForHandshake, boolean enableSessionCreation, boolean reused) throws XmlException
  {
    this.socket = socket;
    // The socket must be attached first, because enableCipherSuites and the handshake work on
    // sslSocket.
    attachSocket(socket, reused);
    enableCipherSuites(useClientMode);
    // Applies only in server mode, where enableSessionCreation decides whether client
    // authentication is required.
    if (useClientMode == false) sslSocket.setNeedClientAuth(enableSessionCreation);
    performHandshake(waitForHandshake);
    return sslSocket;
  }

  /**
   * Callers must hold lock, because notifyAll needs it. The finished flag ensures that a
   * listener callback and a failure path racing each other are reported only once. onError is
   * called on success too, with a null exception.
   */
  private void onHandshakeDone(HandshakeCompletedEvent event, XmlException exception, boolean[] finished)
  {
    if (finished[0]) return;
    finished[0] = true;
    if (exception == null)
      log("Ending handshake sequence. Negotiated SSL parameters: " + event.getCipherSuite());
    else
    {
      log("Handshake failed. " + exception.getMessage());
      reportError(exception);
    }
    onError(exception, socket, sslSocket);
    lock.notifyAll();
  }

  /**
   *  This method starts SSL negotiation between client and server and, if requested, waits for it to finish.
   *
   * @param waitForHandshake
   * @throws XmlException
   */
  public void performHandshake(boolean waitForHandshake) throws XmlException
  {
    // An array so the anonymous listener and thread can set the flag.
    final boolean[] finished = new boolean[] {false};
    sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener()
    {
      public void handshakeCompleted(HandshakeCompletedEvent event)
      {
        synchronized(lock)
        {
          onHandshakeDone(event, null, finished);
        }
      }
    });

    log("Starting handshake sequence.");
    // With a parent, the handshake runs on its own thread so this call does not block on it.
    // Without a parent, it runs synchronously.
    if (this.parent != null)
    {
      Thread handshaker = new Thread()
      {
        public void run ()
        {
          try
          {
            sslSocket.startHandshake();
          }
          catch(java.io.IOException e)
          {
            synchronized(lock)
            {
              XmlException exception = new XmlException(13003,
                "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".");
              onHandshakeDone(null, exception, finished);
            }
          }
        }
      };
      handshaker.start();
    }
    else
    {
      try
      {
        sslSocket.startHandshake();
      }
      catch(java.io.IOException e)
      {
        synchronized(lock)
        {
          XmlException exception = new XmlException(13003,
            "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".");
          onHandshakeDone((HandshakeCompletedEvent)null, exception, finished);
        }
      }
    }
    // Raises any error already pending before deciding whether to wait.
    throwPendingError();

    // Without waiting, completion is reported later through the listener only.
    if (!waitForHandshake) return;
    synchronized(lock){
      while(true)
      {
        // Checked on every pass, so a failure reported while waiting ends the loop with an
        // exception.
        throwPendingError();
        if (finished[0]) break;

        if (this.parent != null)
        {
          this.parent.waitRemaining();
        }
        else
          try
          {
            // The 100 ms timeout bounds the delay if a notification is missed. Interrupts are
            // ignored and the loop continues.
            lock.wait(100);
          }
          catch(InterruptedException e) {}
      }
    }
    log("Finishing handshake sequence.");
  }
}
