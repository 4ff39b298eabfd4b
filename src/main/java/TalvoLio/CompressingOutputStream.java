/*
 * OutputStream that deflates the written data through a DeflateWriter into a BufferedOutputSink
 * wrapping the given stream. writeHeader and writeTrailer are empty hooks that GzipOutputStream
 * overrides. The header is written once before the first data, or at close if nothing was written.
 * The trailer follows the finished compressed data.
 */
package TalvoLio;

public class CompressingOutputStream extends java.io.OutputStream
{
  public CompressingOutputStream(java.io.OutputStream stream)
  {
    sink = new BufferedOutputSink(stream, null);
    encoder = new DeflateWriter(sink);

    headerWritten = false;
    closed = false;
  }

  /**
   * sink and encoder stay null here, so a subclass constructor must assign them before any write.
   * closed is set to false to override its field default of true.
   */
  public CompressingOutputStream()
  {
    sink = null;
    encoder = null;
    closed = false;
  }

  public void setCloseUnderlying(boolean value)
  {
    if (sink != null)
      sink.setCloseUnderlying(value);
  }

  public void setLevel(int value)
  {
    encoder.setLevel(value);
  }

  public void writeHeader()
    throws java.io.IOException
  {
  }

  public void writeTrailer()
    throws java.io.IOException
  {
  }

  public void write(int i)
    throws java.io.IOException
  {
    byte[] data = new byte[1];
    data[0] = (byte)i;

    this.write(data, 0, 1);
  }
  
  public void write(byte[] inData)
    throws java.io.IOException
  {
    this.write(inData, 0, inData.length);
  }
  

  /**
   * Offsets are checked against the array. With length 10, offset 8 and count 4, 8 + 4 = 12 > 10,
   * so the write throws.
   */
  public void write(byte[] inData, int inOff, int inCount)
    throws java.io.IOException
  {
    if (closed)
      throw new java.io.IOException("Output stream was already closed.");

    if (inOff < 0 || inOff + inCount > inData.length)
      throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");

    // write header if necessary
    if (!headerWritten)
    {
      writeHeader();
      headerWritten = true;
    }

    // encode to sink
    encoder.writeBytes(inData, inOff, inCount);
  }

  /**
   * The order matters: the header, then the deflate finish, then the trailer, so the trailer lands
   * after all compressed bytes. Finally the sink is flushed and closed.
   */
  public void close()
    throws java.io.IOException
  {
    // only close once
    if (closed)
      return;

    // make sure header has been written even if no data has been submitted
    if (!headerWritten)
      writeHeader();

    // finish compression
    encoder.finish();

    // write trailer
    writeTrailer();

    // flush sink
    sink.flush();
    // This closes the wrapped stream only if setCloseUnderlying(true) was called.
    sink.close();

    closed = true;
  }

  public void flush()
    throws java.io.IOException
  {
    if (closed)
      throw new java.io.IOException("Output stream was already closed.");

    // flush compressor
    encoder.flush();

    // flush sink
    sink.flush();
  }

  /**
   * These four little-endian bytes go straight to the sink and bypass compression.
   */
  public void writeInt(int value)
    throws java.io.IOException
  {
    encoder.writeInt(value);
  }

  // output sink and deflate encoder
  public DeflateWriter encoder;
  public OutputSink sink;
  public boolean headerWritten;

  // close state tracking
  public boolean closed = true;
}
