package TalvoLio;

/**
 * Searches and slices a byte array.
 */
public class ByteScanner {
  private final byte[] data;

  public ByteScanner(byte[] data) {
    this.data = data;
  }

  public int indexOf(byte b) {
    return indexOf(b, 0);
  }

  public int indexOf(byte b, int from) {
    // A from at or past the end returns -1.
    for(int i = from; i < data.length; i++)
      if(data[i] == b) return i;
    return -1;
  }

  public int indexOf(byte[] pattern, int from) {
    // Searches a copy of the tail, so from is added back to the found index.
    int i = XmlWriter.indexOfBytes(StringUtil.copyRange(data, from, data.length - from), pattern);
    return i == -1 ? -1 : i + from;
  }

  /** The bytes from start up to end. */
  public byte[] slice(int start, int end) {
    // end is exclusive, so slice(2, 5) returns 3 bytes.
    return StringUtil.copyRange(data, start, end - start);
  }

  public byte[] sliceFrom(int start) {
    return slice(start, data.length);
  }

  public static byte[] copyOf(byte[] b) {
    return StringUtil.copyOf(b);
  }
}
