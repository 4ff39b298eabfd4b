/*
 * Abstract base for block ciphers that holds the key, IV, mode, padding and the allowed key and
 * block sizes. createEncryptor and createDecryptor fill in a missing IV and then a missing key
 * through the subclass generate hooks, and pass both to the subclass build methods. The size
 * setters check a value by stepping through each SizeRange. createByName maps an algorithm name to
 * a concrete engine.
 */
package TalvoLio;

public abstract class BlockCipher
{
  public abstract BlockTransform buildEncryptor(byte[] key, byte[] iv)
          throws CipherException;

  public abstract BlockTransform buildDecryptor(byte[] key, byte[] iv)
          throws CipherException;

  /**
   * Generation happens only once, because later calls see the stored iv and key as non-null and
   * reuse them.
   */
  public BlockTransform createEncryptor()
    throws CipherException
  {
    if (iv == null)
      generateIv();
    if (key == null)
      generateKey();

    return buildEncryptor(key, iv);
  }

  public BlockTransform createDecryptor()
          throws CipherException
  {
    if (iv == null)
      generateIv();
    if (key == null)
      generateKey();

    return buildDecryptor(key, iv);
  }

  public void setKeySize(int value) throws CipherException
  {
    if (this.isValidKeySize(value))
      this.keySize = value;
    else
      throw new CipherException("Key size is not valid for this algorithm.");
  }

  public void setBlockSize(int value) throws CipherException
  {
    if (this.isValidBlockSize(value))
      this.blockSize = value;
    else
      throw new CipherException("Block size is not valid for this algorithm.");
  }

  /**
   * keyBits comes from the byte length, so a 24-byte key gives 192. keySize is left untouched and
   * the length is not checked against keySizeRanges.
   */
  public void setKey(byte[] value)
  {
    keyBits = value.length * 8;
    key = (byte[]) value.clone();
  }

  /**
   * The block size follows the IV length, so an 8-byte IV requests 64 bits. If that size is
   * rejected, the exception is thrown before iv is replaced.
   */
  public void setIv(byte[] value) throws CipherException
  {
    this.setBlockSize(value.length * 8);
    this.iv = (byte[]) value.clone();
  }

  public abstract void generateKey()
          throws CipherException;

  public abstract void generateIv()
          throws CipherException;

  public static BlockCipher createDefault()
    throws CipherException
  {
    return createByName("AES");
  }

  /**
   * Names match case-sensitively, and "TripleDES" is an alias for "3DES". A null name throws
   * NullPointerException from equals.
   */
  public static BlockCipher createByName(String algName)
        throws CipherException
  {
    // supported algorithms
      if (algName.equals("AES"))
        return new AesEngine();
      else if (algName.equals("DES"))
        return new DesEngine();
      else if (algName.equals("3DES") || algName.equals("TripleDES"))
        return new TripleDesEngine();
      throw new CipherException("Cryptographic algorithm " + algName + " is not supported.");
  }

  
  /**
   * keySizeRanges must be non-null. With the range (128, 192, 64), j takes the values 128 and 192,
   * so 192 is accepted and 160 returns false.
   */
  public boolean isValidKeySize(int value)
  {
    for (int i = 0; i < keySizeRanges.length; i++)
    {
      SizeRange r = keySizeRanges[i];
      // step from min until max is reached
      for (int j = r.min; j <= r.max; j += r.step)
      {
        if (j == value)
          return true;
      }
    }
    return false;
  }

  private boolean isValidBlockSize(int value)
  {
    for (int i = 0; i < blockSizeRanges.length; i++)
    {
      SizeRange r = blockSizeRanges[i];
      for (int j = r.min; j <= r.max; j += r.step)
        if (j == value)
          return true;
    }
    return false;
  }

  public int keySize;
  public int blockSize;
  public int padding;
  public SizeRange[] keySizeRanges;
  public SizeRange[] blockSizeRanges;

  public byte[] key;
  public int keyBits;
  public byte[] iv;
  /**
   * TripleDesEngine treats mode 1 as CBC.
   */
  public int mode;
}
