package JalteNix;

public class SnmpBytes {
    /**
     * Shared zero-length array used as the default for empty byte fields.
     */
    public static final byte[] EMPTY = new byte[0];
}
