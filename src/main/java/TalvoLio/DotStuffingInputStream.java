/*
 * Wraps a stream and doubles each '.' that starts a line, counting the stream start and every byte
 * after '\n' as line starts. Source bytes that do not fit the caller's array, because doubling
 * lengthened the output, stay in an internal buffer for the next read.
 */
package TalvoLio;

import java.io.IOException;
import java.io.InputStream;

public class DotStuffingInputStream extends InputStream {

  private byte[] buffer = new byte[0];
  private int bufferStart = 0, bufferCount = 0;
  private boolean atLineStart = true;
  public InputStream source;

  public DotStuffingInputStream(InputStream source) {
    this.source = source;
  }

  public int read() throws IOException {
    byte[] temp = new byte[1];
    return read(temp, 0, 1) == -1 ? -1 : temp[0] & 0xff;
  }

  public int read(byte[] buf, int offset, int count) throws IOException {
    int n;
    
    // Refills only when more is requested than is buffered: leftovers move to the front of a new
    // array of size count, and one source read tops it up. A -1 with nothing buffered ends the
    // stream.
    if (count > bufferCount) {
      byte[] newBuffer = buffer;
      buffer = new byte[count];
      System.arraycopy(newBuffer, bufferStart, buffer, 0, bufferCount);
      if ((n = source.read(buffer, bufferCount, count - bufferCount)) == -1) {
        if (bufferCount == 0)
          return -1;
      }
      else {
        bufferCount += n;
      }
      bufferStart = 0;
    }

    n = 0;
    int end = bufferStart + bufferCount;

    while (n < count && bufferStart < end) {
      // a dot at the start of a line is doubled
      if (buffer[bufferStart] == '.' && atLineStart) {
        buf[offset + n++] = '.';
        atLineStart = false;
      }
      else {
        atLineStart = buffer[bufferStart] == '\n';
        buf[offset + n++] = buffer[bufferStart++];
      }
    }

    bufferCount = end - bufferStart;
    return n;
  }

  public void close() throws IOException {
    source.close();
  }
}
