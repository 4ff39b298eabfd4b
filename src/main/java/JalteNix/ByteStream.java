/*
 * Contract for a byte sink that accepts array slices, returns all stored bytes, and reports their
 * length.
 */
package JalteNix;

public interface ByteStream
{
    public abstract void write(byte[] buf, int pos, int len);
    public abstract byte[] readAll();
    public abstract long getLength();
}
