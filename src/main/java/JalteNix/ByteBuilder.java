package JalteNix;

/**
 * <p>Buffer class that can be filled
 * up.&nbsp; Some generically useful functions are included,
 * such as methods to search and replace bytes. The buffer
 * cannot be read up, however internal array is exposed, so
 * it can be read from a different point of view.</p>
 *
 */

public class ByteBuilder
{
    private String encoding;

    /**
     * <p> Internal array. This can be read at as if it was
     * a private array variable. </p>
     */
       public byte[] buffer;

    /**
     * <p> Number of bytes stored up to this moment.</p><p>
     * This is not a read-only attribute and it can be directly
     * manipulated.</p>
     */
    public int length;

    /**
     * Construct a buffer with initial capacity.
     */
    public ByteBuilder()
    {
        // Starts with room for 256 bytes and grows on demand.
        buffer = new byte[256];
    }

    /**
     * <p>Use this array as the internal array.</p>
     */
    public ByteBuilder wrap(byte[] bytes, int pos)
    {
        // The array is adopted, not copied, so in-place edits such as replaceAll change the
        // caller's array. pos becomes the stored length.
        buffer = bytes;
        length = pos;

        return this;
    }

    public ByteBuilder wrap(byte[] bytes)
    {
        return wrap(bytes, bytes.length);
    }

    /**
     * <p>Wrap the array when the buffer is empty, else append it.</p>
     */
    public ByteBuilder wrapOrAppend(byte[] bytes)
    {
        return length == 0 ? wrap(bytes) : append(bytes);
    }

    /**
     * <p>Append the array to the end of the object.</p>
     */
    public ByteBuilder append(byte[] bb)
    {
        return append(bb, 0, bb.length);
    }

    /**
     * to is an exclusive end index; a null array is ignored.
     */
    public ByteBuilder append(byte[] bb, int from, int to)
    {
        if(bb != null)
        {
            int amount = to - from;
            ensureCapacity(amount);
            System.arraycopy(bb, from, buffer, length, amount);
            length += amount;
        }

        return this;
    }

    /**
     * <p>Replace all instances of the given array
     * with another array.</p>
     */
    public ByteBuilder replaceAll(byte[] from, byte[] to)
    {
        return replaceFrom(from, to, 0);
    }

    public ByteBuilder replaceFrom(byte[] from, byte[] to, int offset)
    {
        // An offset outside 0 to length-1 leaves the buffer unchanged, and an empty pattern finds
        // nothing.
        if(offset >= 0 && offset < length)
            do
            {
                int pos = indexOfFrom(from, offset);
				if (pos == -1)
				{
					return this;
				}
				int from_end = (pos + from.length);

				int to_end = (pos + to.length);

				int lendiff = (to_end - from_end);

				ensureCapacity(lendiff);


				// With "xAy" and A replaced by BC: pos is 1 and lendiff is 1, so "y" shifts to
				// index 3, BC lands at 1 and length becomes 4. A shorter replacement shifts the
				// tail left.
				System.arraycopy(buffer, from_end, buffer, to_end, (length - from_end));
				System.arraycopy(to, 0, buffer, pos, to.length);

				// Scanning resumes after the inserted bytes, so replacing "a" with "aa" cannot
				// loop.
				offset = (pos + to.length);
				length = (length + lendiff);
		    }
            while(true);

        return this;
    }

    private void ensureCapacity(int amount)
    {
        // Grows to 1.25 times the needed size: 250 stored plus 10 requested gives 325. Only the
        // first length bytes are carried over.
        int cap = length + amount;

        if(buffer.length < cap)
        {
            byte[] old = buffer;
            buffer = new byte[(cap + (cap / 4))];
            System.arraycopy(old, 0, buffer, 0, length);
        }
    }

    public static int searchForward(byte[] ba, byte[] bb, int from, int to)
    {
        int pos = 0;
        // to is exclusive and a match must end before it. An empty pattern returns -1.
        int last = to - bb.length + 1;

        if(bb.length == 0 || last < 0)
        {

            return -1;
        }

        byte first = bb[0];

        for(pos = from; pos < last; pos++)
            if(ba[pos] == first)
            {
                int i;
                for(i = 1; i < bb.length; i++)
                    if(ba[pos + i] != bb[i])
                        break;
                if(i == bb.length)
                    return pos;
            }

        return -1;
    }

    public static int indexOf(byte[] from, byte[] pattern)
    {
        return searchForward(from, pattern, 0, from.length);
    }

    public int indexOfFrom(byte[] pattern, int offset)
    {
        return searchForward(buffer, pattern, offset, length);
    }

    public int indexOfFromStart(byte[] pattern)
    {
        return indexOfFrom(pattern, 0);
    }

    public static int searchBackward(byte[] ba, byte[] bb, int from, int to)
    {
        int pos = 0;
        // from is the highest index a match may end at, and to is an exclusive lower bound; hence
        // length - 1 and -1 in lastIndexOf.
        int last = from - (bb.length - 1);

        if(last < 0)
            return -1;

        byte first = bb[0];

        for(pos = last; pos > to; pos--)
            if(ba[pos] == first)
            {
                int i;
                for(i = 1; i < bb.length; i++)
                    if(ba[pos + i] != bb[i])
                        break;
                if(i == bb.length)
                    return pos;
            }

        return -1;
    }

    /**
     * <p>Search backwards, starting from the end.</p>
     */
    public int lastIndexOf(byte[] pattern)
    {
        return searchBackward(buffer, pattern, length - 1, -1);
    }

    /**
     * <p>Returns a byte array containing the stored bytes.</p>
     */
    public byte[] toByteArray()
    {
        // Returns a copy trimmed to length.
        byte[] ret = new byte[length];

        System.arraycopy(buffer, 0, ret, 0, length);

        return ret;
    }

    public static boolean equalsBytes(byte[] a, byte[] b)
    {
        // Two nulls also compare unequal.
        if(a == null || b == null || a.length != b.length)
            return false;

        for(int i = 0; i < a.length; i++)
            if(a[i] != b[i])
                return false;

        return true;
    }

    public String toString()
    {
        return ByteStrings.fromBytes(buffer, 0, length);
    }

    public String toStringWithEncoding()
        throws BerException
    {
        return ByteStrings.fromBytesWithEncoding(buffer, 0, length, encoding);
    }
}
