/*
 * Extends CompressingOutputStream with a fixed two-byte header and a trailer holding a checksum of
 * the bytes passed to write; callers call writeHeader first and writeTrailer last.
 */
package TalvoLio;

import java.io.IOException;
import java.io.OutputStream;

public class ZlibOutputStream extends CompressingOutputStream {

  private static byte[] header = { 0x78, (byte)0x9C };

  private Checksum checksum = new Checksum();

  public ZlibOutputStream(OutputStream sink) {
    super(sink);
  }

  public void write(byte[] b, int o, int l) throws IOException {
    super.write(b, o, l);
    checksum.update(b, o, l);
  }

  public void writeHeader() throws IOException {
    super.sink.writeBytes(header, 0, 2);
  }

  public void writeTrailer() throws IOException {
    byte[] x = checksum.getValue();
    super.sink.writeBytes(x, 0, x.length);
  }
}
