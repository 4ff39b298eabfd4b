/*
 * Supplies HMAC signing and DES-CBC encryption through the JCE, on top of SecurityProvider, whose
 * authType selects the digest and whose getAuthKey supplies the HMAC key. Mac objects are created
 * lazily and cached per authType, and one DES cipher is created on first use and then reused. Each
 * call re-initialises them with the current key, so concurrent calls on one instance share that
 * state.
 */
package JalteNix;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>Security provider (HMAC-SHA1, HMAC-MD5, DES).
 *
 */

public class HmacDesProvider extends SecurityProvider
{
    private Cipher desCipher;
    /**
     * Indexed directly by authType, so authType must lie in 0..2.
     */
    private Mac[]  macs;

    public HmacDesProvider()
    {
        macs = new Mac[3];
    }

    @Override
    public byte[] computeHmac(byte[] data) throws BerException
    {
        try
        {
            // authType 1 selects HmacMD5 and every other value selects HmacSHA1; any JCE failure
            // is wrapped in a BerException.
            if(macs[authType] == null)
                macs[authType] = Mac.getInstance(authType == 1 ? "HmacMD5" : "HmacSHA1");
            macs[authType].init(new SecretKeySpec(getAuthKey(), "Hmac"));
            return macs[authType].doFinal(data);
        } catch(Exception e)
        {
			throw new BerException(e);
        }
	}

    @Override
    public byte[] encryptDes(byte[] input, byte[] preIv, byte[] key) throws BerException
    {
        return desCrypt(input, preIv, key, true);
    }

    @Override
    public byte[] decryptDes(byte[] input, byte[] preIv, byte[] key) throws BerException
    {
        return desCrypt(input, preIv, key, false);
    }

    private byte[] desCrypt(byte[] input, byte[] preIv, byte[] key, boolean encrypt)
        throws BerException
    {
        if(desCipher == null)
            try
            {
                desCipher = Cipher.getInstance("DES/CBC/NoPadding");
            } catch(Exception e)
            {
				throw new BerException(e);
            }
        byte[] iv = new byte[8];
        // The IV is bytes 8..15 of key XORed with preIv, so key needs at least 16 bytes and preIv
        // at least 8; only key bytes 0..7 form the DES key.
        for(int i = 0; i < 8; i++)
            iv[i] = (byte)(key[8 + i] ^ preIv[i]);
		
			IvParameterSpec ip = new IvParameterSpec(iv);

			// zero-pad the input to a whole number of DES blocks
			int rem = input.length % 8;
			// Example: a 13-byte input has rem 5 and becomes 13 + 8 - 5 = 16 bytes, with the tail
			// left zero by the new array.
			if(rem != 0)
			{
				byte[] obuf = input;
				input = new byte[obuf.length + 8 - rem];
				System.arraycopy(obuf, 0, input, 0, obuf.length);
			}
			try
			{
				// 1 and 2 are Cipher.ENCRYPT_MODE and DECRYPT_MODE; NoPadding depends on the
				// block-aligned input built above.
				desCipher.init(encrypt ? 1 : 2, new SecretKeySpec(key, 0, 8, "DES"), ip);
				return desCipher.doFinal(input);
			}
			catch(Exception ex)
			{
				throw new BerException(ex);
			}
		}

}
