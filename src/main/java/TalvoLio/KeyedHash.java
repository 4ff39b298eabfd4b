package TalvoLio;

/**
 *  KeyedHash is the base class from which all keyed hash 
 *  implementations must derive.
 */
public abstract class KeyedHash extends HashAlgorithm {
    /**
     *  Key for hash.
     */
    public byte[] getKey() {
        // Returns a copy, so callers cannot alter the stored key.
        return (byte[])this.key.clone();
    }

    /**
     * Stores a copy, so later changes to value have no effect.
     */
    public void setKey(byte[] value) throws CryptoException {
        this.key = (byte[])value.clone();
    }

    /**
     *  Creates a default instance of the keyed hash algorithm.
     */
    public static HashAlgorithm createDefaultHash() throws CryptoException {
        return createHash("KeyedHashAlgorithm");
    }

    /**
     *  Creates an instance of the specified keyed hash algorithm.
     *
     *  @param  algorithm
     *           the algorithm
     */
    public static HashAlgorithm createHash(String algorithm) throws CryptoException {
        // Always throws, whatever the name, because no keyed algorithm can be created by name.
        throw new CryptoException("Keyed hash algorithm " + algorithm + " is not supported.");
    }
    
    public byte[] key = new byte[0];
}
