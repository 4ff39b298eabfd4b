package TalvoLio;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES. The word-level primitives hand each 8-byte block to the JDK's DES; a key schedule
 * holds the 8 key bytes in its first 8 words. Words are little-endian, as TripleDesEngine
 * packs them.
 */
public class DesEngine extends CipherBase
{
  public DesEngine()
  {
    // Only 64-bit keys are accepted, which is 8 bytes including the parity bits.
    keySizeRanges = new SizeRange[] { new SizeRange(64, 64, 64) };
    keySize = 64;
  }

  public BlockTransform buildEncryptor(byte[] key, byte[] iv)
          throws CipherException
  {
    return new DesCipher(makeState(key, iv, false));
  }

  public BlockTransform buildDecryptor(byte[] key, byte[] iv)
          throws CipherException
  {
    return new DesCipher(makeState(key, iv, true));
  }

  // single DES as E(K) D(K) E(K), all three passes with the one key
  private DesKeyState makeState(byte[] key, byte[] iv, boolean decrypt)
          throws CipherException
  {
    DesKeyState state = new DesKeyState();
    state.mode = mode;
    state.padding = padding;
    // Cloned so that later changes to the caller's array do not affect the state. A null iv throws
    // here.
    state.iv = (byte[]) iv.clone();
    state.decrypt = decrypt;
    loadKey(key, 0, state.key1);
    // All three passes share the one schedule array, so the E-D-E sequence reduces to single DES
    // with key1.
    state.key2 = state.key1;
    state.key3 = state.key1;
    return state;
  }

  public static void loadKey(byte[] key, int keyOff, int[] schedule)
          throws CipherException
  {
    // Needs 8 key bytes from keyOff. The bytes are stored sign-extended; transformWords keeps only
    // the low 8 bits.
    for (int i = 0; i < 8; i++)
      schedule[i] = key[keyOff + i];
  }

  public static void encryptWords(int[] x, int[] schedule)
  {
    transformWords(x, schedule, Cipher.ENCRYPT_MODE);
  }

  public static void decryptWords(int[] x, int[] schedule)
  {
    transformWords(x, schedule, Cipher.DECRYPT_MODE);
  }

  private static void transformWords(int[] x, int[] schedule, int opmode)
  {
    byte[] key = new byte[8];
    byte[] block = new byte[8];
    for (int i = 0; i < 8; i++)
    {
      key[i] = (byte) schedule[i];
      // Little-endian: for example, x[0] = 0x04030201 gives block bytes 01 02 03 04.
      block[i] = (byte) (x[i >> 2] >>> 8 * (i & 3));
    }
    try
    {
      // A new Cipher is created for every block.
      Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
      des.init(opmode, new SecretKeySpec(key, "DES"));
      block = des.doFinal(block);
    }
    catch (Exception e)
    {
      throw new CipherException("DES failed: " + e);
    }
    // Only the first two words are written back. The masks undo byte sign extension.
    for (int n = 0; n < 2; n++)
      x[n] = (block[4 * n] & 0xFF) | (block[4 * n + 1] << 8 & 0xFF00) |
             (block[4 * n + 2] << 16 & 0xFF0000) | (block[4 * n + 3] << 24 & 0xFF000000);
  }

  // whole 8-byte blocks, in the direction and mode of the key state
  public static void process(byte[] in, int inOff, int inLen, byte[] out, int outOff, DesKeyState key)
  {
    if (key.decrypt)
      TripleDesEngine.decryptBlocks(in, inOff, inLen, out, outOff, key);
    else
      TripleDesEngine.encryptBlocks(in, inOff, inLen, out, outOff, key);
  }
}
