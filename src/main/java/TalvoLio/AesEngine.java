package TalvoLio;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES on the JDK. The key state holds the round count in level and the key bytes in the first
 * words of hashHead.
 */
public class AesEngine extends CipherBase
{
  public AesEngine()
  {
    keySizeRanges = new SizeRange[] { new SizeRange(128, 256, 64) };
    keySize = 128;
    blockSizeRanges = new SizeRange[] { new SizeRange(128, 128, 128) };
    // Replaces the 64-bit default of CipherBase, because AES blocks are always 128 bits.
    blockSize = 128;
  }

  public BlockTransform buildEncryptor(byte[] key, byte[] iv)
          throws CipherException
  {
    return new AesCipher(makeState(key, iv, false));
  }

  public BlockTransform buildDecryptor(byte[] key, byte[] iv)
          throws CipherException
  {
    return new AesCipher(makeState(key, iv, true));
  }

  private CompressionState makeState(byte[] key, byte[] iv, boolean decrypt)
          throws CipherException
  {
    if (key.length != 16 && key.length != 24 && key.length != 32)
      throw new CipherException("Key size is not valid for this algorithm.");
    CompressionState state = new CompressionState();
    state.mode = mode;
    state.padding = padding;
    // Cloned, so later writes to the caller's array do not reach the state.
    state.iv = (byte[]) iv.clone();
    state.decrypt = decrypt;
    // This is the AES round count. A 16-byte key gives 10, 24 gives 12 and 32 gives 14. process
    // works the key length back out from it.
    state.level = 6 + key.length / 4;
    for (int i = 0; i < key.length; i++)
      state.hashHead[i] = key[i];
    return state;
  }

  // whole 16-byte blocks; in CBC mode the state's IV carries the chain to the next call
  public static void process(byte[] in, int inOff, int inLen, byte[] out, int outOff, CompressionState state)
          throws Exception
  {
    // Empty input returns at once, because the copy below needs at least 16 bytes.
    if (inLen == 0)
      return;
    // Recovers the key length, for example 10 rounds gives (10 - 6) * 4 = 16 bytes.
    byte[] key = new byte[(state.level - 6) * 4];
    for (int i = 0; i < key.length; i++)
      key[i] = (byte) state.hashHead[i];

    boolean cbc = state.mode == 1;
    // No padding here because AesBase pads and strips itself. inLen must be a multiple of 16.
    Cipher aes = Cipher.getInstance(cbc ? "AES/CBC/NoPadding" : "AES/ECB/NoPadding");
    int opmode = state.decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
    if (cbc)
      aes.init(opmode, new SecretKeySpec(key, "AES"), new IvParameterSpec(state.iv));
    else
      aes.init(opmode, new SecretKeySpec(key, "AES"));

    // Saved before doFinal, because in and out may be the same array. When decrypting, this last
    // input block is the next IV.
    byte[] lastIn = new byte[16];
    System.arraycopy(in, inOff + inLen - 16, lastIn, 0, 16);
    aes.doFinal(in, inOff, inLen, out, outOff);
    if (cbc)
      state.iv = state.decrypt ? lastIn : java.util.Arrays.copyOfRange(out, outOff + inLen - 16, outOff + inLen);
  }
}
