package TalvoLio;

/**
 *  The Hasher interface is used to help with hashing data.
 */
public interface Hasher {
    /**
     * Adds len bytes, starting at offset, to the data being hashed.
     */
    public void update(byte[] buffer, int offset, int len);
    public byte[] digest();
    public long getLength();
}
