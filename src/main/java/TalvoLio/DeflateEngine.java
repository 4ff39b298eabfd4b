package TalvoLio;

import java.util.zip.Deflater;

/**
 * Raw deflate (no zlib header or trailer) on the JDK's Deflater. flush() makes the following
 * deflate calls sync-flush until one leaves room in its buffer.
 */
public class DeflateEngine
{
  /**
   * Passing true selects raw deflate output with no zlib wrapper.
   */
  private Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
  private boolean flushing = false;

  public void setLevel(int value)
  {
    deflater.setLevel(value);
  }

  public void setInput(byte[] data, int offset, int count)
  {
    deflater.setInput(data, offset, count);
  }

  public boolean needsInput()
  {
    return deflater.needsInput();
  }

  public int deflate(byte[] buffer, int offset, int count)
  {
    // While a flush is pending, every call sync-flushes.
    int mode = flushing ? Deflater.SYNC_FLUSH : Deflater.NO_FLUSH;
    int n = deflater.deflate(buffer, offset, count, mode);
    // a level set since the last call takes a call of its own
    if (n == 0 && !deflater.needsInput())
      n = deflater.deflate(buffer, offset, count, mode);
    // Output that falls short of the room given means the flush has fully drained.
    if (n < count)
      flushing = false;
    return n;
  }

  public void finish()
  {
    deflater.finish();
  }

  public boolean finished()
  {
    return deflater.finished();
  }

  public void flush()
  {
    flushing = true;
  }

  public boolean flushed()
  {
    return !flushing;
  }
}
