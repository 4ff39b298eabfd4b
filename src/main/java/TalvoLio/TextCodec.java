package TalvoLio;

import java.io.UnsupportedEncodingException;

/**
 * Converts text to and from the bytes of the line protocols, and formats header lines. An empty
 * charset means ISO-8859-1 (one byte per character).
 */
public class TextCodec {

  public String charset = "";

  public String getCharset() {
    return charset;
  }

  public byte[] encode(String s) {
    if(s == null) return SharedConstants.EMPTY_BYTES;
    // An unsupported charset falls back to ISO-8859-1 instead of failing.
    if(charset.length() > 0) {
      try {
        return s.getBytes(charset);
      }
      catch(UnsupportedEncodingException e) {}
    }
    return StringUtil.toBytes(s);
  }

  public String decode(byte[] b) {
    // b must not be null.
    return decode(b, 0, b.length);
  }

  public String decode(byte[] b, int offset, int length) {
    if(charset.length() > 0) {
      try {
        return new String(b, offset, length, charset);
      }
      catch(UnsupportedEncodingException e) {}
    }
    return StringUtil.bytesToString(b, offset, length);
  }

  /**
   * The header "name value", folded at spaces so that lines stay within max characters (0 = no
   * limit). Continuation lines start with a space.
   */
  public String formatHeader(String name, String value, int max) {
    // name is joined to value directly, so it must carry its own separator, as in "Subject: "; a
    // null value gives name alone.
    return formatLine(name + (value == null ? "" : value), max);
  }

  public String formatLine(String text, int max) {
    // Text within max, or any text when max is 0 or less, is returned unchanged.
    if(max <= 0 || text.length() <= max) return text;
    int eol = text.indexOf("\r\n");
    // Each line already ended by a CRLF is folded on its own.
    if(eol != -1) return formatLine(text.substring(0, eol), max) + "\r\n" + formatLine(text.substring(eol + 2), max);
    StringBuffer out = new StringBuffer();
    int lineStart = 0;
    while(text.length() - lineStart > max) {
      // The break goes before the space, so the continuation line starts with it: "Subject: aaa
      // bbb" at max 12 gives "Subject: aaa\r\n bbb".
      int cut = text.lastIndexOf(' ', lineStart + max);
      // With no space within max, the first space after it is used, so that line is longer than
      // max.
      if(cut <= lineStart) cut = text.indexOf(' ', lineStart + max);
      // With no space left, the rest stays on one line.
      if(cut <= lineStart) break;
      out.append(text.substring(lineStart, cut)).append("\r\n");
      lineStart = cut;
    }
    out.append(text.substring(lineStart));
    return out.toString();
  }
}
