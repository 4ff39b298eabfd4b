package TalvoLio;

/**
 *  The Hmac class computes a Hash-based Message Authentication Code (HMAC) using a supplied secret key.
 */
public abstract class Hmac extends KeyedHash {
    /**
     *  Creates a new instance with the given algorithm
     *
     *  @param  algorithm
     *          String representing hash algorithm.
     *  @param  key
     *          bytes representing hash key.
     */
    public Hmac(String algorithm, byte[] key) throws CryptoException {
        setAlgorithm(algorithm);

        // A random key is exactly one 64-byte block, so it is used as is rather than hashed down.
        if (key == null) {
            key = new byte[64];
            new java.security.SecureRandom().nextBytes(key);
        }

        setKey(key);
    }

    /**
     *  Sets the underlying hashing algorithm.
     *
     *  @param  algorithm 
     *          String representing hash algorithm.
     */
    public void setAlgorithm(String algorithm) throws CryptoException {
        this.algorithm = algorithm;
        this.innerHash = HashAlgorithm.createHash(this.algorithm);
        this.outerHash = HashAlgorithm.createHash(this.algorithm);
        this.started = false;
        this.hashSize = this.outerHash.hashSize;
        // hashSize is divided by 8, so a size of 160 gives a 20-byte hashValue.
        super.hashValue = new byte[this.hashSize / 8];
    }

    /**
     *  Key for hash.
     */
    public void setKey(byte[] value) throws CryptoException {
        // reset and setAlgorithm clear started. Until then the key cannot change in the middle of
        // a message.
        if (this.started) 
            throw new CryptoException("Cannot set key once hashing has begun.");

        // Keys longer than one 64-byte block are replaced by their hash. Shorter keys leave the
        // rest of each pad at its plain value, which is the same as padding the key with zeros.
        if (value.length > Hmac.BlockSize) 
            super.key = this.innerHash.computeHash(value);
        else 
            super.key = (byte[])value.clone();

        // The pads are rebuilt from their fixed HMAC values, so no trace of an earlier key
        // remains.
        for (int i = 0; i < Hmac.BlockSize; i++) {
            this.innerPad[i] = (byte)0x36;
            this.outerPad[i] = (byte)0x5C;
        }
        for (int i = 0; i < super.key.length; i++) {
            this.innerPad[i] ^= super.key[i];
            this.outerPad[i] ^= super.key[i];
        }
    }

    public void reset() throws CryptoException {
        this.innerHash.reset();
        // The inner hash must take in the key-derived inner pad before any message data; update
        // and digest call reset themselves at the start of a message.
        this.innerHash.transformBlock(this.innerPad, 0, Hmac.BlockSize, this.innerPad, 0);
        this.started = false;
    }

    public void update(byte[] data, int offset, int length) throws CryptoException {
        if (!this.started)
            this.reset();
        this.started = true;
        // The input is also its own output, and HashAlgorithm.transformBlock copies it onto itself
        // unchanged.
        this.innerHash.transformBlock(data, offset, length, data, offset);
    }

    public byte[] digest() throws CryptoException {
        if (!this.started)
            this.reset();
        // Finishes the inner hash, then hashes the outer pad followed by that inner result.
        this.innerHash.transformFinalBlock(new byte[0], 0, 0);
        byte[] innerHashVal = this.innerHash.hashValue;
        this.outerHash.reset();
        this.outerHash.transformBlock(this.outerPad, 0, Hmac.BlockSize, this.outerPad, 0);
        this.outerHash.transformFinalBlock(innerHashVal, 0, innerHashVal.length);
        this.started = false;
        return this.outerHash.hashValue;
    }
    
    /* package */ static final int BlockSize = 64;
    private boolean started = false;

    private HashAlgorithm innerHash = null;
    private HashAlgorithm outerHash = null;

    public String algorithm;

    private byte[] innerPad = new byte[64];
    private byte[] outerPad = new byte[64];

}
