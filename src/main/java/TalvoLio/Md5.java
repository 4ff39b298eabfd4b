package TalvoLio;

import java.security.MessageDigest;

/**
 *  Implements the MD5 algorithm on the JDK's MessageDigest.
 */
public class Md5 extends HashAlgorithm {

    private MessageDigest md;

    public Md5() throws CryptoException {
        // In bits: an MD5 digest is 16 bytes.
        super.hashSize = 128;
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch(Exception ex) {
            // The JDK's exception is replaced, so its message is lost.
            throw new CryptoException("Hash algorithm MD5 is not supported.");
        }
    }

    public void reset() {
        md.reset();
    }

    public void update(byte[] data, int offset, int len) {
        md.update(data, offset, len);
    }

    public byte[] digest() {
        // MessageDigest.digest also resets md, so the next update starts a new hash.
        return md.digest();
    }
}
