package TalvoLio;

public class TripleDesEngine extends KeyedBlockCipher
{
  /**
   * key1 and key2 must already be allocated; key3 is created here. The choice uses the whole array
   * length: 24 loads a third key, and otherwise key3 is key1.
   */
  public static void loadKey(byte[] key, int keyOff, DesKeyState cipher)
          throws CipherException
    {
      DesEngine.loadKey(key, keyOff, cipher.key1);
      DesEngine.loadKey(key, keyOff + 8, cipher.key2);

      // have 3 keys?
      if (key.length == 24)
      {
        // yes: set key 3
        cipher.key3 = new int[32];

        // load key 3
        DesEngine.loadKey(key, keyOff + 16, cipher.key3);
      }
      else
      {
        // use key 1
        cipher.key3 = cipher.key1;
      }
    }

  /**
   * Processes 8-byte blocks; inLen is expected to be a multiple of 8. Each block is two
   * little-endian words, bytes 01 02 03 04 giving 0x04030201. Mode 1 is CBC; other modes never
   * touch iv.
   */
  public static void encryptBlocks(byte[] inData, int inOff, int inLen,
                                      byte[] outData, int outOff, DesKeyState cipher)
  {
    int[] x = new int[2];

    int[] lastOutput = new int[2];

    // initialize last output if CBC mode
    if (cipher.mode == 1)
    {
      // load IV
      for (int i = 0, p = 0; i < 2; i++)
      {
        // The masks drop sign extension; byte 0x80 shifted by 8 would otherwise give 0xFFFF8000.
        lastOutput[i] = (cipher.iv[p++] & 0xFF) |
                (cipher.iv[p++] << 8 & 0xFF00) |
                (cipher.iv[p++] << 16 & 0xFF0000) |
                (cipher.iv[p++] << 24 & 0xFF000000);
      }
    }

    for (int pos = 0; inLen > 0; inLen -= 8)
    {
      // read inData
      for (int n = 0; n < 2; n++)
      {
        // get data
        x[n] = (int)(inData[inOff++] & 0xFF) |
                (int)(inData[inOff++] << 8 & 0xFF00) |
                (int)(inData[inOff++] << 16 & 0xFF0000) |
                (int)(inData[inOff++] << 24 & 0xFF000000);

        // CBC mode: XOR input with last output
        if (cipher.mode == 1)
        {
          // xor
          x[n] ^= lastOutput[n];
        }
      }

      // perform 3DES transformation
      DesEngine.encryptWords(x, cipher.key1);
      // Encrypt with key1, decrypt with key2, encrypt with key3.
      DesEngine.decryptWords(x, cipher.key2);
      DesEngine.encryptWords(x, cipher.key3);

      for (int n = 0; n < 2; n++)
      {
        // store last output for CBC modes
        if (cipher.mode == 1)
          lastOutput[n] = x[n];

        // save output
        outData[outOff++] = (byte)x[n];
        outData[outOff++] = (byte)(x[n] >>> 8);
        outData[outOff++] = (byte)(x[n] >>> 16);
        outData[outOff++] = (byte)(x[n] >>> 24);
      }
    }

    // store last output state for CBC modes
    if (cipher.mode == 1)
    {
      // store IV
      for (int i = 0, p = 0; i < 2; i++)
      {
        cipher.iv[p++] = (byte)lastOutput[i];
        cipher.iv[p++] = (byte)(lastOutput[i] >>> 8);
        cipher.iv[p++] = (byte)(lastOutput[i] >>> 16);
        cipher.iv[p++] = (byte)(lastOutput[i] >>> 24);
      }
    }
  }

  public static void decryptBlocks(byte[] inData, int inOff, int inLen,
                                      byte[] outData, int outOff, DesKeyState cipher)
  {
    int[] x = new int[2];
    int[] lastInput = new int[2];

    // check CBC mode
    if (cipher.mode == 1)
    {

      // load IV
      for (int i = 0, p = 0; i < 2; i++)
      {
        lastInput[i] = (cipher.iv[p++] & 0xFF) |
                (cipher.iv[p++] << 8 & 0xFF00) |
                (cipher.iv[p++] << 16 & 0xFF0000) |
                (cipher.iv[p++] << 24 & 0xFF000000);
      }
    }

    for (int pos = 0; inLen > 0; inLen -= 8)
    {
      // read inData
      for (int n = 0; n < 2; n++)
      {
        // get data
        x[n] = (int)(inData[inOff++] & 0xFF) |
                (int)(inData[inOff++] << 8 & 0xFF00) |
                (int)(inData[inOff++] << 16 & 0xFF0000) |
                (int)(inData[inOff++] << 24 & 0xFF000000);
      }

      // reverse transformation
      DesEngine.decryptWords(x, cipher.key3);
      // The inverse order: decrypt with key3, encrypt with key2, decrypt with key1.
      DesEngine.encryptWords(x, cipher.key2);
      DesEngine.decryptWords(x, cipher.key1);

      // CBC mode
      if (cipher.mode == 1)
      {
        // reverse stream
        inOff -= 8;
      }

      for (int n = 0; n < 2; n++)
      {
        // CBC mode
        if (cipher.mode == 1)
        {
          // XOR last input and current output in data
          x[n] ^= lastInput[n];

          // read current word input as last input in data
          lastInput[n] = (int)(inData[inOff++] & 0xFF) |
                  (int)(inData[inOff++] << 8 & 0xFF00) |
                  (int)(inData[inOff++] << 16 & 0xFF0000) |
                  (int)(inData[inOff++] << 24 & 0xFF000000);
        }

        // save output
        outData[outOff++] = (byte)x[n];
        outData[outOff++] = (byte)(x[n] >>> 8);
        outData[outOff++] = (byte)(x[n] >>> 16);
        outData[outOff++] = (byte)(x[n] >>> 24);
      }
    }

    // store last input as IV for CBC modes
    if (cipher.mode == 1)
    {
      // store IV
      for (int i = 0, p = 0; i < 2; i++)
      {
        cipher.iv[p++] = (byte)lastInput[i];
        cipher.iv[p++] = (byte)(lastInput[i] >>> 8);
        cipher.iv[p++] = (byte)(lastInput[i] >>> 16);
        cipher.iv[p++] = (byte)(lastInput[i] >>> 24);
      }
    }
  }
}
