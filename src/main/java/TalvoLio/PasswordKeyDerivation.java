package TalvoLio;

/**
 * Derives key and IV bytes from password and salt by repeated hashing.
 */
public class PasswordKeyDerivation
{
  public String hashAlgorithm = "MD5";
  public String password = "";
  public byte[] salt = new byte[0];

  /**
   * Uses the platform default charset, so non-ASCII passwords can give different bytes on
   * different platforms.
   */
  private static byte[] toBytes(String s)
  {
    // platform default encoding
    return s.getBytes();
  }

  /**
   * Each round hashes the previous result, the password and the salt, then rehashes iterations
   * times. The bytes fill the key first, then the IV. With a 16-byte digest, a 24-byte key and an
   * 8-byte IV: round 1 fills key bytes 0..15, round 2 fills key bytes 16..23 and IV bytes 0..7.
   * Null sections count as length 0; both null runs no round.
   */
  public void deriveKey(int iterations, byte[] keySection, byte[] ivSection)
    throws CipherException
  {
    // total bytes to fill
    int keyLength = keySection == null ? 0 : keySection.length;
    int ivLength = ivSection == null ? 0 : ivSection.length;

    // create hash
    HashAlgorithm hash = HashAlgorithm.createHash(hashAlgorithm);

    // T1 contains the intermediate hash value, pre-initialize with an empty array
    byte[] intermediateBytes = new byte[0];

    // relative position in current section
    int p;

    // counters
    int totalLength;
    int iteration;

    // A null password or salt counts as empty.
    byte[] passwordBytes = password != null ? toBytes(password) : new byte[0];
    byte[] saltBytes = salt != null ? salt : new byte[0];

    // fill sections until both are full
    for (totalLength = iteration = 0; keyLength > 0 || ivLength > 0; iteration++)
    {
      // initialize hash
      hash.reset();

      // apply previous computation result
      hash.transformBlock(intermediateBytes, 0, intermediateBytes.length, intermediateBytes, 0);

      // apply password, then salt
      hash.transformBlock(passwordBytes, 0, passwordBytes.length, passwordBytes, 0);
      hash.update(saltBytes, 0, saltBytes.length);

      intermediateBytes = hash.digest();

      // apply hash rounds
      for (int i = 0; i < iterations; i++)
        intermediateBytes = hash.computeHash(intermediateBytes);

      // position in current hash output
      p = 0;

      // fill all or part of the key bytes from T<sub>i</sub>
      for (; keyLength > 0 && p < intermediateBytes.length; p++, keyLength--)
        keySection[keySection.length - keyLength] = intermediateBytes[p];

      // fill remain or part of IV bytes from T<sub>i</sub>
      for (; ivLength > 0 && p < intermediateBytes.length; p++, ivLength--)
        ivSection[ivSection.length - ivLength] = intermediateBytes[p];
    }
  }
}
