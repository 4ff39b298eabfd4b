package TalvoLio;

import java.security.SecureRandom;

/**
 * Base of the block ciphers: random keys and IVs of the current sizes, and DES key parity.
 * Block size defaults to the 64 bits of the DES family.
 */
public abstract class CipherBase extends BlockCipher
{
  public CipherBase()
  {
    blockSizeRanges = new SizeRange[] { new SizeRange(64, 64, 64) };
    blockSize = 64;
  }

  public void generateKey()
          throws CipherException
  {
    // keySize is in bits, so 128 gives 16 bytes.
    byte[] value = new byte[keySize / 8];
    new SecureRandom().nextBytes(value);
    setKey(value);
  }

  public void generateIv()
          throws CipherException
  {
    iv = new byte[blockSize / 8];
    new SecureRandom().nextBytes(iv);
  }

  // sets the low bit of each of the 8 bytes at offset so that every byte has odd parity
  public void adjustParity(byte[] data, int offset)
  {
    // Needs 8 bytes from offset on.
    for (int i = offset; i < offset + 8; i++)
    {
      int b = data[i] & 0xFE;
      // Keeps the top 7 bits and sets the low bit when they hold an even number of ones. So 0x06
      // becomes 0x07, and 0x02 stays 0x02.
      data[i] = (byte)(b | (Integer.bitCount(b) & 1) ^ 1);
    }
  }
}
