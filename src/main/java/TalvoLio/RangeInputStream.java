package TalvoLio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Yields up to length bytes starting at offset; a length of -1 means no limit.
 */
public class RangeInputStream extends InputStream {

  private InputStream source;
  private long remaining;
  private IOException skipError = null;
  private boolean closeSource = true;

  /**
   * Failing to reach the offset counts as failure; the error is raised on the first read.
   */
  public RangeInputStream(InputStream source, long offset, long length, boolean closeSource) {
    this.source = source;
    try {
      long toSkip = offset;
      while (toSkip > 0) {
        long n = source.skip(toSkip);
        if (n <= 0) {
          if (source.read() == -1) {
            skipError = new IOException();
            break;
          }
          n = 1;
        }
        toSkip -= n;
      }
    }
    catch(IOException e) {
      skipError = e;
    }
    remaining = length;
    this.closeSource = closeSource;
  }
 
  /**
   * Only read() is overridden, so InputStream's bulk read loops over it and honours the limit.
   */
  public int read() throws IOException {
    if (skipError != null)
      throw skipError;

    // For infinite length reads, just return the next byte
    //
    if (remaining == -1)
      return source.read();

    if (remaining <= 0)
      return -1;

    remaining--;
    return source.read();
  }

  /**
   * With closeSource false, the source stays open for the caller.
   */
  public void close() throws IOException {
    if (closeSource)
      source.close();
  }
}
