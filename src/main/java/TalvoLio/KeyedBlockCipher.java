package TalvoLio;

public class KeyedBlockCipher extends CipherBase
{
  public KeyedBlockCipher()
  {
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
        decryptor.iv = (byte[]) iv.clone();

        TripleDesEngine.loadKey(key, 0, decryptor);
        return new BlockDecryptor(decryptor);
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
      return new BlockEncryptor(encryptor);
    }
    catch (Throwable e)
    {
          throw rethrow(e);
    }
  }

  public void setIv(byte[] value) throws CipherException
  {
    super.setIv(value);

    // adjust parity
    this.adjustParity(iv, 0);
    this.adjustParity(iv, 8);

    if (iv.length == 24)
      this.adjustParity(iv, 16);
  }

  // rethrows any throwable without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
