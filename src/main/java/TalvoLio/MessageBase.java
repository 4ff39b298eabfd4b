package TalvoLio;

/**
 * The SMTP engine as the HTML mail engine builds on it, with the option strings handed to the
 * MIME builder and the HTML parser (config strings such as "Name=value"; empty by default).
 */
public class MessageBase extends SmtpClient {
  /**
   * Public fields: the getters return whatever was assigned, including null.
   */
  public String mimeOptions = "";
  public String parserOptions = "";

  public MessageBase(Object client, Object lock) {
    super(client, lock);
  }

  public String getMimeOptions() {
    return mimeOptions;
  }

  public String getParserOptions() {
    return parserOptions;
  }
}
