package TalvoLio;

import java.util.zip.Adler32;

/**
 * Adler-32 of the bytes passed in (the zlib trailer), on the JDK; getValue gives it as 4 bytes,
 * big-endian.
 */
public class Checksum
{
  private Adler32 adler = new Adler32();

  public void update(byte[] data, int offset, int count)
  {
    adler.update(data, offset, count);
  }

  public byte[] getValue()
  {
    long v = adler.getValue();
    // Most significant byte first, as zlib stores the trailer.
    return new byte[] { (byte)(v >>> 24), (byte)(v >>> 16), (byte)(v >>> 8), (byte)v };
  }
}
