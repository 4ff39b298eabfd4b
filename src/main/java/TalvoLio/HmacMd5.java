/*
 * Computes HMAC-MD5. The constructor loads MD5, turning its absence into an XmlException, and pads
 * the key to 64 bytes once; computeHmac reuses both for every message.
 */
package TalvoLio;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HmacMd5 extends HmacUtil {

  public byte[] paddedKey;
  public MessageDigest digest;

  public HmacMd5(byte[] key) throws XmlException {
    try {
      digest = MessageDigest.getInstance("MD5");
    }
    catch(NoSuchAlgorithmException e) {
      throw new XmlException(e);
    }
    paddedKey = HmacUtil.padKey(digest, key);
  }

  public byte[] computeHmac(byte[] data) {
    return HmacUtil.hmacWithDigest(digest, paddedKey, data);
  }

}
