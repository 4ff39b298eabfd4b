package TalvoLio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream in chunks that end at a delimiter, counting the bytes consumed.
 */
public class DelimitedReader {
  private final InputStream in;
  private byte[] delimiter;
  /**
   * Counts the delimiter bytes as well.
   */
  private long position = 0;
  private TextCodec codec = null;

  public DelimitedReader(InputStream in, byte[] delimiter) {
    this.in = in;
    this.delimiter = delimiter;
  }

  public void setDelimiter(byte[] delimiter) {
    this.delimiter = delimiter;
  }

  public void setCodec(TextCodec codec) {
    this.codec = codec;
  }

  /** Bytes consumed so far. */
  public long position() {
    return position;
  }

  /** The bytes up to the next delimiter (or the end of the stream); the delimiter is consumed. */
  public byte[] readChunk() throws XmlException {
    // Returns an empty array when the stream is already at its end.
    XmlWriter out = new XmlWriter();
    scan(out);
    return out.toByteArray();
  }

  /** Skips past the next delimiter; false if the stream ended first. */
  public boolean delimiterFound() throws XmlException {
    return scan(null);
  }

  private boolean scan(XmlWriter out) throws XmlException {
    XmlWriter window = new XmlWriter();
    try {
      int c;
      while((c = in.read()) != -1) {
        position++;
        window.appendByte(c);
        // Only the last delimiter.length bytes are searched, so a match is seen as soon as its
        // final byte arrives.
        if(window.length >= delimiter.length && window.indexOf(delimiter, window.length - delimiter.length, window.length) != -1) {
          // The delimiter itself is left out of the chunk.
          if(out != null) out.append(window.data, 0, window.length - delimiter.length);
          return true;
        }
      }
    }
    catch(IOException e) {
      throw new XmlException(305, "Could not read the message: " + e.getMessage());
    }
    // The stream ended without a delimiter. Whatever was read is returned, possibly nothing.
    if(out != null) out.append(window.data, 0, window.length);
    return false;
  }
}
