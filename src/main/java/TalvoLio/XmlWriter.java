package TalvoLio;

/**
 * Growable byte buffer. data holds the bytes, the first length of them are in use.
 * One name per operation: append (bytes or text), toByteArray, reset.
 */
public class XmlWriter {

  public byte[] data;

  /**
   * Bytes of data past length are left over and are not part of the contents.
   */
  public int length = 0;

  public XmlWriter() {
    data = new byte[256];
  }

  /** Replaces the contents with b. */
  public XmlWriter load(byte[] b) {
    reset();
    return append(b);
  }

  public XmlWriter append(byte[] b) {
    return append(b, 0, b.length);
  }

  public XmlWriter append(byte[] b, int offset, int count) {
    ensure(length + count);
    // If offset or count lies outside b, this throws and length stays the same, though data may
    // already have grown.
    System.arraycopy(b, offset, data, length, count);
    length += count;
    return this;
  }

  /** Appends the characters of s as bytes (ISO-8859-1). */
  public XmlWriter append(String s) {
    return append(StringUtil.toBytes(s));
  }

  public XmlWriter appendByte(int b) {
    ensure(length + 1);
    data[length++] = (byte) b;
    return this;
  }

  private void ensure(int size) {
    if (size > data.length) {
      // Growing to at least double keeps repeated appends cheap: 256 bytes needing 300 grows to
      // 512, needing 600 grows to 600.
      byte[] n = new byte[Math.max(size, data.length * 2)];
      // Only the bytes in use are copied.
      System.arraycopy(data, 0, n, 0, length);
      data = n;
    }
  }

  public void reset() {
    // Keeps the buffer; the old bytes stay until they are overwritten.
    length = 0;
  }

  /** Replaces the contents with b. */
  public void replace(byte[] b) {
    load(b);
  }

  /** Removes count bytes from offset. */
  public void remove(int offset, int count) {
    // The ranges overlap; arraycopy copies as if through a temporary array, so remove(1, 2) on
    // "abcde" leaves "ade".
    System.arraycopy(data, offset + count, data, offset, length - offset - count);
    length -= count;
  }

  public byte[] toByteArray() {
    // A copy; later appends do not change it.
    return StringUtil.copyRange(data, 0, length);
  }

  /** The bytes from start up to end. */
  public byte[] substring(int start, int end) {
    // end is exclusive.
    return StringUtil.copyRange(data, start, end - start);
  }

  public String toString() {
    return StringUtil.bytesToString(data, 0, length);
  }

  public int indexOf(byte[] pattern) {
    return indexOf(pattern, 0, length);
  }

  /** First index of pattern lying wholly within from..to, or -1. */
  public int indexOf(byte[] pattern, int from, int to) {
    return indexOf(data, pattern, from, to);
  }

  public int lastIndexOf(byte[] pattern) {
    // Searches only the bytes in use; an empty pattern gives length.
    for (int i = length - pattern.length; i >= 0; i--)
      if (matchesAt(data, i, pattern)) return i;
    return -1;
  }

  public static int indexOfBytes(byte[] b, byte[] pattern) {
    return indexOf(b, pattern, 0, b.length);
  }

  public static boolean startsWith(byte[] b, byte[] prefix) {
    // The length check comes first so that matchesAt never reads past the end of b.
    return b.length >= prefix.length && matchesAt(b, 0, prefix);
  }

  private static int indexOf(byte[] b, byte[] pattern, int from, int to) {
    // to is exclusive; an empty pattern matches at from.
    for (int i = from; i <= to - pattern.length; i++)
      if (matchesAt(b, i, pattern)) return i;
    return -1;
  }

  private static boolean matchesAt(byte[] b, int at, byte[] pattern) {
    for (int j = 0; j < pattern.length; j++)
      if (b[at + j] != pattern[j]) return false;
    return true;
  }
}
