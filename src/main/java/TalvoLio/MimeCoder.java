package TalvoLio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64 (format 1) and quoted-printable coder, for byte arrays (setDecodedData/encode,
 * setEncodedData/decode) and from input to output stream.
 */
public class MimeCoder {
  public int format = 1;
  public byte[] decodedData = SharedConstants.EMPTY_BYTES;
  public byte[] encodedData = SharedConstants.EMPTY_BYTES;
  public InputStream input = null;
  public OutputStream output = null;
  /**
   * Upper-case digits for the "=XX" escapes of quoted-printable.
   */
  private static final byte[] HEX = StringUtil.toBytes("0123456789ABCDEF");

  public MimeCoder(Object owner, Object lock) {
  }

  public void setDecodedData(byte[] data) {
    // Copied, so later changes to the caller's array do not reach decodedData; null gives an empty
    // array.
    decodedData = StringUtil.copyOf(data);
  }

  public void setEncodedData(byte[] data) {
    encodedData = StringUtil.copyOf(data);
  }

  public void encode() throws XmlException {
    // The basic encoder writes one line with no line breaks.
    encodedData = Base64.getEncoder().encode(decodedData);
  }

  public void decode() throws XmlException {
    try {
      // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
      decodedData = Base64.getMimeDecoder().decode(encodedData);
    }
    catch(IllegalArgumentException e) {
      throw new XmlException(202, "Invalid Base64 data.");
    }
  }

  /** Writes input to output in Base64 lines of 76 characters. */
  public void encodeBase64() throws IOException {
    // KeepOpen lets os be closed to flush the final Base64 group while output stays open.
    OutputStream os = Base64.getMimeEncoder(76, SharedConstants.CRLF_BYTES).wrap(new KeepOpen(output));
    input.transferTo(os);
    // Closing writes the last one or two bytes with their padding; without it they would be lost.
    os.close();
  }

  public void decodeBase64() throws IOException {
    Base64.getMimeDecoder().wrap(input).transferTo(output);
  }

  /** Writes input to output quoted-printable, in lines of at most 76 characters. */
  public void encodeQuotedPrintable() throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    // One byte of lookahead tells whether a CR starts a CRLF and whether a space or tab ends the
    // line.
    int c, next = input.read();
    while((c = next) != -1) {
      next = input.read();
      // A CRLF stays a hard line break; a lone CR or LF is encoded as =0D or =0A.
      if(c == '\r' && next == '\n') {
        endLine(line, false);
        next = input.read();
        continue;
      }
      // A space or tab is written as it is only when it is followed by neither a CR nor the end of
      // input, so "a \r\n" gives "a=20\r\n".
      boolean plain = (c >= 33 && c <= 126 && c != '=') || ((c == ' ' || c == '\t') && next != '\r' && next != -1);
      // At most 75 characters before the "=" of a soft break keeps each line within 76.
      if(line.size() + (plain ? 1 : 3) > 75) endLine(line, true);
      if(plain) line.write(c);
      else {
        line.write('=');
        // read returns 0 to 255, so c >> 4 is always 0 to 15.
        line.write(HEX[c >> 4]);
        line.write(HEX[c & 15]);
      }
    }
    // The last line is written without a CRLF.
    if(line.size() > 0) output.write(line.toByteArray());
  }

  private void endLine(ByteArrayOutputStream line, boolean soft) throws IOException {
    if(soft) line.write('=');
    line.write(13);
    line.write(10);
    output.write(line.toByteArray());
    line.reset();
  }

  public void decodeQuotedPrintable() throws IOException {
    int c;
    while((c = input.read()) != -1) {
      if(c != '=') {
        output.write(c);
        continue;
      }
      int h = input.read();
      // "=" before a line break is a soft break; after a CR, the byte that follows (the LF) is
      // dropped as well.
      if(h == '\r' || h == '\n') {
        if(h == '\r') input.read();
        continue;
      }
      int l = input.read();
      // A truncated escape at the end of input is dropped.
      if(h == -1 || l == -1) break;
      output.write(Character.digit((char)h, 16) * 16 + Character.digit((char)l, 16));
    }
  }

  /** Lets the Base64 stream be closed without closing the output. */
  private static class KeepOpen extends java.io.FilterOutputStream {
    KeepOpen(OutputStream out) {
      super(out);
    }
    /**
     * Passes the array straight on; FilterOutputStream's own version writes it one byte at a time.
     */
    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
    }
    /**
     * Flushes only, so the wrapped stream stays open.
     */
    public void close() throws IOException {
      flush();
    }
  }
}
