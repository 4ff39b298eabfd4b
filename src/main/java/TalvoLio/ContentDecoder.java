package TalvoLio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Decodes an HTTP body sent with Content-Encoding gzip or deflate.
 */
public class ContentDecoder {
  public static final int GZIP = 1;
  public static final int DEFLATE = 2;
  public int format = GZIP;

  /**
   * Neither argument is kept.
   */
  public ContentDecoder(Object owner, Object lock) {
  }

  public byte[] decode(byte[] data) throws XmlException {
    try {
      InputStream in;
      if(format == GZIP)
        in = new GZIPInputStream(new ByteArrayInputStream(data));
      else
        // zlib-wrapped as RFC 7230 says; a raw deflate stream is accepted too
        in = new InflaterInputStream(new ByteArrayInputStream(data), new Inflater(data.length < 2 || (data[0] & 15) != 8));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      int n;
      while((n = in.read(b)) > 0) out.write(b, 0, n);
      return out.toByteArray();
    }
    catch(IOException e) {
      // Every read error, corrupt data included, becomes protocol error 151.
      throw new XmlException(PROTOCOL_ERROR, "Cannot decode the content: " + e.getMessage());
    }
  }

  private static final int PROTOCOL_ERROR = 151;
}
