package TalvoLio;

/**
 *  The HMAC-SHA1 object computes the HMACSHA1 hash algorithm.
 */
public class HmacSha1 extends Hmac {
    /**
     *  Creates an instance with a randomly generated key.
     */
    public HmacSha1() throws Exception {
        // A null key makes Hmac generate a random 64-byte key.
        this(null);
    }
    
    /**
     *  Creates an instance using the specified key.
     *
     *  @param  key
     *          bytes representing hash key
     */
    public HmacSha1(byte[] key) throws CryptoException {
        super("SHA1", key);
    }
    
}
