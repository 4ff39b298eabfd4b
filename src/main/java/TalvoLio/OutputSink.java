/*
 * Byte sink contract used by DeflateWriter and the compressing streams. It covers single-byte and
 * block writes, flush, finish and close, plus name and comment hooks that BufferedOutputSink
 * ignores.
 */
package TalvoLio;

public interface OutputSink
{
  public boolean isWritable();

  public void setComment(String comment)
    throws java.io.IOException;

  public boolean setFileName(String value)
    throws java.io.IOException;

  public void writeBytes(byte[] data, int offset, int count)
    throws java.io.IOException;

  public void writeByte(int data)
    throws java.io.IOException;

  public void setCloseUnderlying(boolean value);

  public void finish()
    throws java.io.IOException;
  
  public void flush()
    throws java.io.IOException;

  public void close()
    throws java.io.IOException;
}
