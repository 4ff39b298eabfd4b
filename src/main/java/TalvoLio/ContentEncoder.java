package TalvoLio;

/**
 * Prepares message text for the SMTP DATA phase: a dot is doubled at the start of every line.
 */
public class ContentEncoder {

  public byte[] encode(byte[] text) {
    XmlWriter out = new XmlWriter();
    boolean lineStart = true;
    for(int i = 0; i < text.length; i++) {
      // The first byte counts as a line start. A leading dot is doubled so the server does not
      // take a lone "." line as the end of data.
      if(lineStart && text[i] == '.') out.appendByte('.');
      out.appendByte(text[i]);
      // Only \n starts a new line, so a bare \r does not.
      lineStart = text[i] == '\n';
    }
    return out.toByteArray();
  }

  /** 0 when a starts with prefix, else 1. */
  public static int compare(byte[] a, byte[] prefix) {
    return XmlWriter.startsWith(a, prefix) ? 0 : 1;
  }
}
