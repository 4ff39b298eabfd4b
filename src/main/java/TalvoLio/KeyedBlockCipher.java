/*
 * Triple-DES key handling that accepts 128-bit or 192-bit keys. Each builder fills a DesKeyState
 * with the mode, padding and a copy of the IV, loads the key through TripleDesEngine.loadKey and
 * wraps the state in a DesCipher. setKey adjusts parity on each 8-byte subkey.
 */
package TalvoLio;

public class KeyedBlockCipher extends CipherBase
{
  public KeyedBlockCipher()
  {
    // The range yields only 128 and 192.
    this.keySizeRanges = new SizeRange[]
                         {
			   new SizeRange(128, 192, 64),
			 };

		keySize = 128;
  }

  public BlockTransform buildDecryptor(byte[] key, byte[] iv)
          throws CipherException
  {
    try
    {
        DesKeyState decryptor = new DesKeyState();

        decryptor.mode = mode;
        decryptor.padding = padding;
        // A copy is needed because TripleDesEngine rewrites the state's iv after each CBC call.
        decryptor.iv = (byte[]) iv.clone();

        decryptor.decrypt = true;
        // A 16-byte key reuses key 1 as key 3.
        TripleDesEngine.loadKey(key, 0, decryptor);
        return new DesCipher(decryptor);
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  public BlockTransform buildEncryptor(byte[] key, byte[] iv)
          throws CipherException
  {
    try
    {
      DesKeyState encryptor = new DesKeyState();

      encryptor.mode = mode;
      encryptor.padding = padding;
      encryptor.iv = (byte[]) iv.clone();

      TripleDesEngine.loadKey(key, 0, encryptor);
      return new DesCipher(encryptor);
    }
    catch (Throwable e)
    {
          throw rethrow(e);
    }
  }

  /**
   * A 16-byte key gets two subkeys adjusted, and a 24-byte key gets three.
   */
  public void setKey(byte[] value) throws CipherException
  {
    super.setKey(value);

    // adjust parity
    this.adjustParity(key, 0);
    this.adjustParity(key, 8);

    if (key.length == 24)
      this.adjustParity(key, 16);
  }

  // rethrows any throwable without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast is erased at runtime, so the original exception propagates unwrapped even when it
    // is checked. The return type lets callers write "throw rethrow(e)".
    throw (T) thrown;
  }
}
