package TalvoLio;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/** SHA-1, HMACs (RFC 2202) and the AES/3DES block ciphers against the JDK. */
public class CryptoTest {

  static byte[] hex(String s) { return HexFormat.of().parseHex(s); }

  static byte[] fill(int n, int b) { byte[] k = new byte[n]; Arrays.fill(k, (byte) b); return k; }

  static byte[] random(int n, long seed) { byte[] b = new byte[n]; new Random(seed).nextBytes(b); return b; }

  // RFC 2202 cases 2 and 6 (a key shorter, a key longer than the block): key, data, HMAC-MD5, HMAC-SHA1
  static final Object[][] RFC2202 = {
    {"Jefe".getBytes(), "Jefe".getBytes(), "what do ya want for nothing?".getBytes(),
      "750c783e6ab0b503eaa86e310a5db738", "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"},
    {fill(80, 0xaa), fill(80, 0xaa), "Test Using Larger Than Block-Size Key - Hash Key First".getBytes(),
      "6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd", "aa4ae5e15272d00e95705637ce8a3b55ed402112"},
  };

  @Test(timeout = 10000)
  public void hmacGivesRfc2202Results() throws Exception {
    for (Object[] c : RFC2202) {
      byte[] data = (byte[]) c[2];
      assertArrayEquals(hex((String) c[3]), new HmacMd5((byte[]) c[0]).computeHmac(data));
      assertArrayEquals(hex((String) c[4]), new HmacSha1((byte[]) c[1]).computeHash(data));

      // update/digest without reset, in two parts, and again on the same object
      HmacSha1 h = new HmacSha1((byte[]) c[1]);
      for (int round = 0; round < 2; round++) {
        h.update(data, 0, 5);
        h.update(data, 5, data.length - 5);
        assertArrayEquals(hex((String) c[4]), h.digest());
      }
    }
    try {
      HashAlgorithm.createHash("SHA-1");
      fail();
    } catch (CryptoException e) {
      assertEquals(CertificateStoreException.cryptoError, e.code);
    }
  }

  @Test(timeout = 10000)
  public void sha1MatchesTheJdk() throws Exception {
    // the length fits after the padding byte, or takes one more block
    for (int n : new int[] {55, 56}) {
      byte[] data = random(n, n);
      assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), new Sha1().computeHash(data));
    }
    HashAlgorithm sha = HashAlgorithm.createDefaultHash();
    byte[] data = random(70000, 1);
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data),
      sha.computeHashStream(new java.io.ByteArrayInputStream(data)));
  }

  /** Encrypts with the library cipher and with javax.crypto, then decrypts the library's output. */
  static void roundTrip(String name, String jdkName, byte[] key, byte[] iv, int mode, int padding, byte[] data) throws Exception {
    BlockCipher cipher = BlockCipher.createByName(name);
    cipher.mode = mode;
    cipher.padding = padding;
    cipher.setKey(key);
    cipher.setIv(iv);
    byte[] encrypted = cipher.createEncryptor().transformFinalBlock(data, 0, data.length);

    Cipher jdk = Cipher.getInstance(jdkName + (mode == 1 ? "/CBC/" : "/ECB/") + (padding == 1 ? "PKCS5Padding" : "NoPadding"));
    if (mode == 1)
      jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, jdkName), new IvParameterSpec(iv));
    else
      jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, jdkName));
    assertArrayEquals(name, jdk.doFinal(data), encrypted);

    assertArrayEquals(name, data, cipher.createDecryptor().transformFinalBlock(encrypted, 0, encrypted.length));
  }

  @Test(timeout = 20000)
  public void ciphersRoundTripAndAgreeWithJavaxCrypto() throws Exception {
    byte[] data = random(100, 3);
    byte[] blocks = random(64, 4);
    roundTrip("AES", "AES", random(16, 5), random(16, 6), 1, 1, data);
    roundTrip("3DES", "DESede", random(24, 11), random(8, 12), 1, 1, data);
    roundTrip("TripleDES", "DESede", random(24, 13), random(8, 14), 0, 0, blocks);

    // CBC chains across transformBlock calls
    BlockCipher aes = BlockCipher.createDefault();
    aes.mode = 1;
    BlockTransform enc = aes.createEncryptor();
    byte[] out = new byte[64];
    enc.transformBlock(blocks, 0, 32, out, 0);
    enc.transformBlock(blocks, 32, 32, out, 32);
    Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
    jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes.key, "AES"), new IvParameterSpec(aes.iv));
    assertArrayEquals(jdk.doFinal(blocks), out);

    // sizes: keys of 128..256 bits in steps of 64, one block size
    assertTrue(aes.isValidKeySize(192));
    assertFalse(aes.isValidKeySize(160));
    try {
      aes.setIv(new byte[8]);
      fail();
    } catch (CipherException e) { }
    try {
      BlockCipher.createByName("Blowfish");
      fail();
    } catch (CipherException e) { }
  }
}
