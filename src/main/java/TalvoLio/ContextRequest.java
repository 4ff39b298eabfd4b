package TalvoLio;

import java.util.zip.CRC32;

/**
 * CRC-32 of the bytes passed in (the gzip trailer), on the JDK. updateCrc is one raw table step,
 * without the pre- and post-inversion, as the ZIP encryption keys use it.
 */
public class ContextRequest
{
  private static int[] table = new int[256];

  static
  {
    for (int n = 0; n < 256; n++)
    {
      int c = n;
      for (int k = 0; k < 8; k++)
        c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
      table[n] = c;
    }
  }

  private CRC32 crc = new CRC32();

  public void update(byte[] data, int offset, int count)
  {
    crc.update(data, offset, count);
  }

  public long getValue()
  {
    return crc.getValue();
  }

  public static int updateCrc(int crc, byte b)
  {
    // The & 0xFF keeps the index in 0 to 255 even though b is sign-extended.
    return table[(crc ^ b) & 0xFF] ^ (crc >>> 8);
  }
}
