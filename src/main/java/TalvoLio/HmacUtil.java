package TalvoLio;

import java.security.MessageDigest;

// HMAC helpers for a digest with a 64-byte block
//
public class HmacUtil {

  /**
   * Computes H((K xor 0x5c) || H((K xor 0x36) || message)). The key must already be at least 64
   * bytes, as padKey returns.
   */
  public static byte[] hmacWithDigest (MessageDigest digest, byte[] key, byte[] message) {
    // Obtain ipad and opad, each with
    // a length of 64
    
    //   K XOR 0x36
    byte[] ipad = new byte[64];
    for (int i = 0; i < 64; i++)
      ipad[i] = (byte) (key[i] ^ 0x36);

    //   K XOR 0x5c
    byte[] opad = new byte[64];
    for (int i = 0; i < 64; i++)
      opad[i] = (byte) (key[i] ^ 0x5c);

    byte[] inner = new byte[64 + message.length];
    System.arraycopy(ipad, 0, inner, 0, 64);
    System.arraycopy(message, 0, inner, 64, message.length);

    byte[] innerDigest = digest.digest(inner);

    byte[] outer = new byte[64 + innerDigest.length];
    System.arraycopy(opad, 0, outer, 0, 64);
    System.arraycopy(innerDigest, 0, outer, 64, innerDigest.length);

    byte[] hmacDigest = digest.digest(outer);

    return hmacDigest;
  }

  /**
   * Keys longer than 64 bytes are replaced by their hash; an MD5 hash gives 16 bytes plus 48
   * zeros. Keys of 64 bytes or fewer are zero-padded. The digest output must fit in 64 bytes.
   */
  public static byte[] padKey (MessageDigest digest, byte[] key)
    throws XmlException {
      
    byte[] paddedKey = null;

    // If K is longer than the 64-byte block,
    // hash it and pad the hash with zeros.

    if (key.length > 64) {
      byte[] hashedKey = digest.digest(key);
      paddedKey = new byte[64];
      System.arraycopy(hashedKey, 0, paddedKey, 0, hashedKey.length);
    }
    
    // Otherwise pad K with zeros to 64 bytes.

    else {
      paddedKey = new byte[64];
      System.arraycopy(key, 0, paddedKey, 0, key.length);
    }

    return paddedKey;
  }

}
