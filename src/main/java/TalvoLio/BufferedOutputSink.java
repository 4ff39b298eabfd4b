/*
 * Forwards bytes to an optional OutputStream and feeds the same bytes, in the same order, to an
 * optional Checksum. Single bytes collect in a 1000-byte buffer. Block writes first drain that
 * buffer and then pass straight through. flush and close drain the buffer through writeBytes(null,
 * 0, 0), and close shuts the stream only after setCloseUnderlying(true).
 */
package TalvoLio;

public class BufferedOutputSink implements OutputSink
{
  public BufferedOutputSink(java.io.OutputStream stream, Checksum checksum)
  {
    this.out = stream;
    this.checksum = checksum;

  }

  public void setCloseUnderlying(boolean value)
  {
    closeUnderlying = value;
  }

  public void setComment(String comment)
  {
  }

  public boolean setFileName(String value)
  {
    return false;
  }

  /**
   * The buffer is emptied before the new block is written so that earlier writeByte data precedes
   * it. A count of 0 lets data be null.
   */
  public void writeBytes(byte[] data, int offset, int count)
    throws java.io.IOException
  {
    // flush buffered bytes
    if (bufferCount != 0)
    {
      if (out != null)
        out.write(buffer, 0, bufferCount);

      if (checksum != null)
        checksum.update(buffer, 0, bufferCount);

      // reset
      bufferCount = 0;
    }

    if (count != 0)
    {
      // write raw input
      if (out != null)
        out.write(data, offset, count);

      if (checksum != null)
        checksum.update(data, offset, count);
    }
  }

  /**
   * The buffer is written only when it is full and another byte arrives, so the 1001st byte sends
   * the first 1000 bytes.
   */
  public void writeByte(int value)
    throws java.io.IOException
  {
    // flush full buffer
    if (bufferCount == buffer.length)
    {
      if (out != null)
        out.write(buffer, 0, buffer.length);

      if (checksum != null)
        checksum.update(buffer, 0, buffer.length);

      // reset
      bufferCount = 0;
    }

    // add byte to buffer
    this.buffer[bufferCount++] = (byte)value;
  }

  public void finish()
  {
  }

  public void flush()
    throws java.io.IOException
  {
    this.writeBytes(null, 0, 0);

    if (out != null)
      out.flush();
  }

  public void close()
    throws java.io.IOException
  {
    this.writeBytes(null, 0, 0);

    if (out != null && closeUnderlying)
      out.close();
  }

  public boolean isWritable()
  {
    return true;
  }

  private java.io.OutputStream out;
  private Checksum checksum;

  public byte[] buffer = new byte[1000];
  public int bufferCount = 0;
  private boolean closeUnderlying = false;
}
