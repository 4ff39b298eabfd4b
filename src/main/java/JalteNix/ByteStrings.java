package JalteNix;

import java.io.UnsupportedEncodingException;

/**
 * Byte and text helpers of the engine. Text is one byte per char (ISO-8859-1); numbers and OIDs
 * are kept as decimal or dotted text.
 */
public class ByteStrings {

    /**
     * A null array gives SnmpBytes.EMPTY. Any other array is cloned, so later changes to the
     * argument do not show in the copy.
     */
    public static byte[] copyBytes(byte[] b) {
        return b == null ? SnmpBytes.EMPTY : (byte[]) b.clone();
    }

    /**
     * offset and length must lie within b, or arraycopy throws.
     */
    public static byte[] copyRange(byte[] b, int offset, int length) {
        byte[] r = new byte[length];
        System.arraycopy(b, offset, r, 0, length);
        return r;
    }

    public static String normalize(String s) {
        return s == null ? "" : s;
    }

    public static byte[] toBytes(String s) {
        return s == null ? SnmpBytes.EMPTY : s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public static String toText(byte[] b) {
        return b == null ? "" : fromBytes(b, 0, b.length);
    }

    public static String fromBytes(byte[] b, int offset, int length) {
        return new String(b, offset, length, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * A null or unsupported encoding falls back to ISO-8859-1.
     */
    public static String fromBytesWithEncoding(byte[] b, int offset, int length, String encoding) {
        if (encoding != null) {
            try {
                return new String(b, offset, length, encoding);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return fromBytes(b, offset, length);
    }

    /**
     * Each byte gives two upper-case hex digits, and masking with 15 drops the sign extension of
     * negative bytes. Example: {0x0A, (byte) 0xFF} gives "0AFF". A null array gives "".
     */
    public static String toHex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; b != null && i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * The value is decimal text (see SnmpPacket.longToBytes); empty or bad text gives 0.
     */
    public static int decodeUnsigned(byte[] b, int offset, int length) {
        try {
            // Values past the int range wrap in the cast. Example: "4294967295" gives -1.
            return (int) Long.parseLong(fromBytes(b, offset, length).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
