package JalteNix;

import java.security.MessageDigest;
import java.util.Hashtable;

/**
 * USM security of the engine: password to key and key localisation (RFC 3414 A.2), HMAC-96
 * signatures and DES privacy. HmacDesProvider supplies the JCE HMAC and DES.
 */
public abstract class SecurityProvider {
    public int authType = 1; // 1 HMAC-MD5-96, 2 HMAC-SHA-96
    public SnmpAgent config;
    public boolean busy;
    public int passes;
    private SecurityParams request = new SecurityParams();
    private byte[] authKey = SnmpBytes.EMPTY;
    private byte[] privKey = SnmpBytes.EMPTY;
    /**
     * Entries are only ever added, so a localized key stays cached for the provider's lifetime.
     */
    private Hashtable keys = new Hashtable(); // localized keys by algorithm, password and engine id

    /**
     * The context argument is not used. Every call builds a new HmacDesProvider.
     */
    public static SecurityProvider create(Object context) {
        return new HmacDesProvider();
    }

    public byte[] getAuthKey() {
        return authKey;
    }

    public abstract byte[] computeHmac(byte[] data) throws BerException;

    public abstract byte[] encryptDes(byte[] input, byte[] preIv, byte[] key) throws BerException;

    public abstract byte[] decryptDes(byte[] input, byte[] preIv, byte[] key) throws BerException;

    /**
     * In p, engineBoots holds the auth protocol, authKey and privKey the passwords and contextName
     * the authoritative engine id.
     */
    public void localizeKeys(SecurityParams p) throws BerException {
        // setRequest must run first because it picks authType, which selects the digest and is
        // part of the cache key.
        setRequest(p);
        processAuth();
        processPriv();
    }

    public void setRequest(SecurityParams p) {
        request = p;
        // Only 2 selects SHA-1. Any other value, 0 included, falls back to MD5.
        authType = p.engineBoots == 2 ? 2 : 1;
    }

    public void processAuth() throws BerException {
        authKey = localize(request.authKey, request.contextName);
    }

    public void processPriv() throws BerException {
        privKey = localize(request.privKey, request.contextName);
    }

    private byte[] localize(byte[] password, byte[] engineId) throws BerException {
        // An empty password yields an empty key without hashing or caching.
        if (password.length == 0) {
            return SnmpBytes.EMPTY;
        }
        // The cache key joins algorithm, password and engine id, so the same password gives
        // separate keys per engine and per digest.
        String id = authType + ":" + ByteStrings.toHex(password) + ":" + ByteStrings.toHex(engineId);
        byte[] key = (byte[]) keys.get(id);
        if (key == null) {
            try {
                MessageDigest md = MessageDigest.getInstance(authType == 1 ? "MD5" : "SHA-1");
                byte[] block = new byte[64];
                int index = 0;
                // The password is repeated to fill exactly 1048576 bytes (16384 blocks of 64).
                // index keeps running across blocks, so with "abc" block 2 starts with 'b', since
                // 64 mod 3 = 1.
                for (int count = 0; count < 1048576; count += 64) {
                    for (int i = 0; i < 64; i++) {
                        block[i] = password[index++ % password.length];
                    }
                    md.update(block);
                }
                // The localized key is digest(ku + engineId + ku). digest() resets the
                // MessageDigest, so the updates below start fresh. The key is 16 bytes for MD5 and
                // 20 for SHA-1.
                byte[] ku = md.digest();
                md.update(ku);
                md.update(engineId);
                md.update(ku);
                key = md.digest();
            } catch (Exception e) {
                // A missing algorithm or any other failure reaches callers as a BerException
                // carrying the cause.
                throw new BerException(e);
            }
            keys.put(id, key);
        }
        return key;
    }

    public byte[] sign(byte[] message) throws BerException {
        return computeHmac(message);
    }

    /**
     * The MAC is computed before the length check, so a wrong length still costs one HMAC. Only
     * the first 12 bytes of the MAC are compared.
     */
    public boolean verify(byte[] message, byte[] authParams) throws BerException {
        byte[] mac = computeHmac(message);
        if (authParams.length != 12) {
            return false;
        }
        int diff = 0;
        // Differences are ORed over all 12 bytes, so the loop time does not depend on where the
        // first mismatch is.
        for (int i = 0; i < 12; i++) {
            diff |= mac[i] ^ authParams[i];
        }
        return diff == 0;
    }

    /**
     * Uses the privKey from the last processPriv. It stays empty until keys are localized.
     */
    public byte[] encrypt(byte[] plain, byte[] salt) throws BerException {
        return encryptDes(plain, salt, privKey);
    }

    public byte[] decrypt(byte[] cipher, byte[] salt) throws BerException {
        return decryptDes(cipher, salt, privKey);
    }
}
