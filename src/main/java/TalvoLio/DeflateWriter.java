/*
 * Compresses input with a DeflateEngine in chunks of at most 1000 bytes and drains its output
 * through a 4096-byte buffer into an OutputSink. When cipher is set, each output byte is XORed
 * with a key byte first. finish and flush drain the engine before flushing the sink. writeShort
 * and writeInt emit raw little-endian bytes.
 */
package TalvoLio;

public class DeflateWriter
{
  public DeflateWriter(OutputSink stream)
  {
    this.sink = stream;
    this.buffer = new byte[4096];
    this.deflater = new DeflateEngine();
  }

  public void setLevel(int value)
  {
    deflater.setLevel(value);
  }

  public byte[] pending = new byte[0];

  /**
   * The key byte is taken first, and then the state is updated with the unencrypted compressed
   * byte. Swapping these steps would change the ciphertext.
   */
  private int deflateChunk()
      throws java.io.IOException
  {
    int outputBytes = this.deflater.deflate(buffer, 0, buffer.length);

    // process buffer
    if (cipher != null)
      for (int i = 0; i < outputBytes; i++)
      {
        byte outputByte = (byte)(buffer[i] ^ cipher.nextKeyByte());
        cipher.updateState(buffer[i]);
        buffer[i] = outputByte;
      }

    if (outputBytes > 0)
      sink.writeBytes(buffer, 0, outputBytes);

    // return deflated byte count
    return outputBytes;
  }

  public KeyStreamGenerator cipher = null;

  /**
   * A count of 2500 is fed as 1000, 1000 and then 500 bytes. Each chunk is drained until the
   * engine needs more input.
   */
  public void writeBytes(byte[] data, int offset, int count)
    throws java.io.IOException
  {
    while (count > 0)
    {
      // limit chunk size
      int amount = count < 1000 ? count : 1000;

      // deflate chunk
      this.deflater.setInput(data, offset, amount);

      // perform compression using buffer
      while (!this.deflater.needsInput())
      {
        // The loop keeps going while output appears or the input is consumed. A zero-byte round
        // with input still pending throws.
        if (this.deflateChunk() > 0 || this.deflater.needsInput()) continue;

        throw new java.io.IOException("Failed to deflate input.");
      }

      // reduce count by chunk size
      count -= amount;

      offset += amount;
    }
  }

  /**
   * Finishes writing the deflate stream.
   */
  public void finish()
    throws java.io.IOException
  {
    // finished() becomes true only after every buffered byte has been drained through
    // deflateChunk.
    this.deflater.finish();

    // flush pending output
    while (!this.deflater.finished())
       this.deflateChunk();

    // flush encoder
    this.sink.flush();
  }

  /**
   * Flushes the data being compressed to output stream.
   */
  public void flush()
    throws java.io.IOException
  {
    // flush deflation
    this.deflater.flush();

    // flush pending output
    while (!this.deflater.flushed())
       if (this.deflateChunk() <= 0 && !this.deflater.flushed())
          throw new DeflateException("Unable to deflate all input.");

    this.sink.flush();
  }

  public void close()
    throws java.io.IOException
  {
    this.sink.close();
  }

  /**
   * The low byte goes first, so 0x1234 is written as 0x34 and then 0x12.
   */
  public void writeShort(int i)
    throws java.io.IOException
  {
    this.sink.writeByte((byte)i);
    this.sink.writeByte((byte)(i >> 8));
  }

  /**
   * 0x11223344 is written as 44 33 22 11.
   */
  public void writeInt(int i)
    throws java.io.IOException
  {
    this.writeShort(i);
    this.writeShort(i >> 16);
  }
  
  private byte[] buffer;

  public OutputSink sink;
  public DeflateEngine deflater;
}
