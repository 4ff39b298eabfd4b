package TalvoLio;

import java.util.Vector;

/**
 * Static string and byte helpers shared by the engines. Bytes and chars convert one to one
 * (ISO-8859-1) unless a method says otherwise.
 * One name per operation: String to bytes is toBytes, bytes to String is bytesToString, a part of
 * an array is copyRange, a whole copy is copyOf, null to "" is normalize.
 */
public class StringUtil {

  /**
   * Shared and of length 0, so it can be returned for every null input.
   */
  public static final byte[] EMPTY = new byte[0];

  /** The characters of s as bytes (ISO-8859-1); null gives an empty array. */
  public static byte[] toBytes(String s) {
    if (s == null) return EMPTY;
    byte[] b = new byte[s.length()];
    for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
    return b;
  }

  /** The bytes as characters (ISO-8859-1); null gives "". */
  public static String bytesToString(byte[] b) {
    return b == null ? "" : bytesToString(b, 0, b.length);
  }

  public static String bytesToString(byte[] b, int offset, int length) {
    char[] c = new char[length];
    // & 0xFF maps bytes -128..-1 to chars 128..255 instead of sign-extending them.
    for (int i = 0; i < length; i++) c[i] = (char) (b[offset + i] & 0xFF);
    return new String(c);
  }

  /** Text as bytes in the platform charset, as the XML listeners read it back with new String(byte[]). */
  public static byte[] convertText(String s) {
    // Uses the platform default charset, so non-ASCII text can give other bytes than toBytes.
    return s.getBytes();
  }

  /** A copy of length bytes of b from offset. */
  public static byte[] copyRange(byte[] b, int offset, int length) {
    byte[] r = new byte[length];
    // Throws if offset + length runs past the end of b.
    System.arraycopy(b, offset, r, 0, length);
    return r;
  }

  /** A copy of b; null gives an empty array. */
  public static byte[] copyOf(byte[] b) {
    return b == null ? EMPTY : copyRange(b, 0, b.length);
  }

  /** The text from start up to stop. */
  public static String slice(String s, int start, int stop) {
    return s.substring(start, stop);
  }

  public static char charAt(StringBuffer sb, int index) {
    return sb.charAt(index);
  }

  /** null gives "". */
  public static String normalize(String s) {
    return s == null ? "" : s;
  }

  public static boolean equalsIgnoreCase(String a, String b) {
    // Two nulls are equal; null and non-null never are.
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static boolean bytesEqual(byte[] a, byte[] b) {
    // Two null arrays are equal.
    return java.util.Arrays.equals(a, b);
  }

  public static long parseHex(String s) {
    // Surrounding space is allowed, a "0x" prefix is not: " ff " gives 255.
    return Long.parseLong(s.trim(), 16);
  }

  /** The parts of s between the separators; empty parts are kept. */
  public static String[] split(String s, String separator) {
    Vector parts = new Vector();
    int start = 0, end;
    // The separator must not be empty. split("a,,b", ",") gives "a", "", "b"; a trailing separator
    // gives an empty last part.
    while ((end = s.indexOf(separator, start)) >= 0) {
      parts.addElement(s.substring(start, end));
      start = end + separator.length();
    }
    parts.addElement(s.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  /** The parts of s between the separators, each trimmed when trim is set. */
  public static String[] split(String s, String separator, boolean trim) {
    String[] parts = split(s, separator);
    if (trim) for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
    return parts;
  }

  /** Hex digits of the value, without leading zeros. */
  public static String toHex(int value) {
    // Negative values come out in two's complement: -1 gives "ffffffff".
    return Integer.toHexString(value);
  }

  public static String toHex(byte value) {
    return Integer.toHexString(value & 0xFF);
  }

  /** The low length bytes of n, most significant first. */
  public static byte[] toHexBytes(int n, int length) {
    byte[] b = new byte[length];
    // toHexBytes(0x1234, 3) gives 00 12 34; bytes above length are dropped, and lengths over 4 get
    // leading zeros.
    for (int i = length - 1; i >= 0; i--, n >>>= 8) b[i] = (byte) n;
    return b;
  }

  /** alg 6: the MD5 digest of data; alg 8: the lower-case hex digits of data, as bytes. */
  public static byte[] hash(int alg, byte[] data) {
    // Any alg other than 8 gives MD5. With 8, {0x0A, 0xFF} gives "0aff".
    if (alg == 8) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < data.length; i++) sb.append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
      return toBytes(sb.toString());
    }
    try {
      return java.security.MessageDigest.getInstance("MD5").digest(data);
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new XmlException(e);
    }
  }

  /** format 1: the Base64 form of the characters of s. */
  public static String encodeText(int format, String s) {
    return java.util.Base64.getEncoder().encodeToString(toBytes(s));
  }

  /** The text in the named charset. */
  public static byte[] encodeWithCharset(String s, String charset) {
    try {
      return s.getBytes(charset);
    } catch (java.io.UnsupportedEncodingException e) {
      // An unsupported charset name falls back to one byte per character.
      return toBytes(s);
    }
  }

  /** p2 taken relative to the folder p1, unless p2 is absolute. */
  public static String resolvePath(String p1, String p2) {
    // A null or empty p1 returns p2 unchanged.
    return new java.io.File(p2).isAbsolute() || normalize(p1).length() == 0 ? p2 : new java.io.File(p1, p2).getPath();
  }

  /** The path with both kinds of separator as the platform's; null gives "". */
  public static String normalizePath(String path) {
    return normalize(path).replace('/', java.io.File.separatorChar).replace('\\', java.io.File.separatorChar);
  }

  public static java.io.OutputStream openOutput(String path) throws XmlException {
    try {
      return new java.io.FileOutputStream(path);
    } catch (java.io.IOException e) {
      // Code 304; the IOException itself is not kept.
      throw new XmlException(304, "Cannot open/write file \"" + path + "\".");
    }
  }

  /** Decodes data: encoding 1 from Base64, 8 from hex digits. White space is skipped. */
  public static byte[] convertEncoding(int encoding, byte[] data) {
    return convertEncodingRange(encoding, data, 0, data.length);
  }

  public static byte[] convertEncodingRange(int encoding, byte[] data, int offset, int length) {
    // All white space goes first, so line-broken Base64 and spaced hex decode; any other stray
    // character, or an odd number of hex digits, throws.
    String s = bytesToString(data, offset, length).replaceAll("\\s", "");
    return encoding == 8 ? java.util.HexFormat.of().parseHex(s) : java.util.Base64.getDecoder().decode(s);
  }

  /** True when b is binary (e.g. DER) data, false when it is Base64 text, as in a PEM block. */
  public static boolean isEncodedPem(byte[] b) {
    for (int i = 0; i < b.length; i++) {
      char c = (char) (b[i] & 0xFF);
      // Only ASCII letters and digits count as Base64; a single other byte makes it binary. An
      // empty array gives false.
      if (!(Character.isLetterOrDigit(c) && c < 128) && "+/=\r\n\t ".indexOf(c) < 0) return true;
    }
    return false;
  }

  /** data in Base64, 64 characters a line, between "-----BEGIN label-----" and "-----END label-----". */
  public static byte[] encodePem(byte[] data, String label) {
    // Empty data gives BEGIN, an empty line, then END.
    return toBytes("-----BEGIN " + label + "-----\r\n"
      + java.util.Base64.getMimeEncoder(64, toBytes("\r\n")).encodeToString(data)
      + "\r\n-----END " + label + "-----\r\n");
  }
}
