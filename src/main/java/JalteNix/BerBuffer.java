/*
 * Reads and writes tag-length-value (BER) data. An instance either decodes a byte array through a
 * cursor or, when built with the no-argument constructor, accumulates an encoding in an internal
 * stream. readHeader and readLength leave the last element's tag, length and form in fields that
 * the read methods then use. seekElement counts elements from a cached mark to reach one by index.
 * openConstructed returns a child that shares the same array, and the child's skipEndOfContents
 * hands its position back to the parent. Each write method appends a tag, a length and a value,
 * and toByteArray can wrap the whole content in wrapTag.
 */
package JalteNix;

public class BerBuffer {
  public static final int TAG_BOOLEAN = 1;
  public static final int TAG_INTEGER = 2;
  public static final int TAG_BIT_STRING = 3;
  public static final int TAG_OCTET_STRING = 4;
  public static final int TAG_NULL = 5;
  public static final int TAG_OID = 6;
  public static final int TAG_ENUMERATED = 10;
  public static final int TAG_SEQUENCE = 16;
  public static final int TAG_SET = 17;
  public static final int TAG_IP_ADDRESS = 19;

  private byte[] buffer;
  /**
   * Cursor into buffer; readByte and peekByte refuse to go at or past limit, which is the end of
   * the current element or of the array.
   */
  private int pos = 0;
  /**
   * Offset of element number markIndex, cached by seekElement so that a forward seek resumes from
   * there instead of from offset 0.
   */
  private int mark = 0;
  private int markIndex = 0;
  private int limit;
  /**
   * Tag, length and form of the header read last; hasMoreData puts pos, tag and length back after
   * peeking.
   */
  private int tag = 0;
  private int length = 0;
  private boolean indefinite = false;
  /**
   * Copied from the owner's indefinite flag, so in a child it means the enclosing element has
   * indefinite length and its data ends with a two-byte end-of-contents marker.
   */
  private boolean constructed = false;
  private boolean endOfContents = false;
  /**
   * Tag that toByteArray and writeBuffer place before the accumulated content; 0 means no
   * wrapping.
   */
  public int wrapTag = 0;

  /**
   * Encoding sink, created only by the no-argument constructor; the decoding constructors leave it
   * null.
   */
  private java.io.ByteArrayOutputStream out;
  private BerBuffer parent = null;

  public BerBuffer(byte[] encoded) {
    buffer = encoded;
    limit = buffer.length;
  }

  public BerBuffer(byte[] encoded, int id) {
    buffer = encoded;
    wrapTag = id;
    limit = buffer.length;
  }

  public BerBuffer(byte[] encoded, int id, BerBuffer owner) {
    buffer = encoded;
    wrapTag = id;
    constructed = owner.indefinite;
    limit = buffer.length;
    parent = owner;
  }

  public boolean isEndOfData() throws BerException {
    return !hasMoreData();
  }

  // Returns true if current buffer has more data. In constructed elements, remaining
  // data may consist of additional elements, or the end-of-contents. In primitive elements,
  // data may consists of padding data
  public boolean hasMoreData() throws BerException {
    // The header is read only to inspect it, and the saved values are restored below so the
    // caller's cursor does not move.
    int savePos = pos;
    int saveLength = length;
    int saveTag = tag;
    boolean ret = false;
    try {
      readHeader();
      if (endOfContents) {
        ret = false;
      }
      else if (constructed) {
        ret = true;
      }
      else {
        // Primitive data counts only if the whole content fits. With pos 10 and length 3, limit 13
        // gives 12 < 13, true, while limit 12 gives false.
        ret = pos + length - 1 < limit;
      }
    }
    catch (BerException ex) {
      // Running out of bytes just means no more data; any other decode error propagates.
      if (ex.errorCode == BerError.ERR_NO_DATA) {
        ret = false;
      }
      else {
        throw ex;
      }
    }
    pos = savePos;
    length = saveLength;
    tag = saveTag;
    return ret;
  }

  // Make current element the entire buffer
  public void narrowToElement() throws BerException {
    // Copies the content of the next element into a new array and resets the cursor and the seek
    // cache to 0, so later indexes count that element's children.
    readHeader();
    if (pos + length > buffer.length) {
      throw new BerError(BerError.ERR_NO_DATA);
    }
    byte[] element = new byte[length];
    System.arraycopy(buffer, pos, element, 0, length);
    buffer = element;
    limit = length;
    mark = pos = markIndex = 0;
  }

  public BerBuffer subBuffer(int index) throws BerException {
    // tag still holds the header of element index, so the new decoder records it as wrapTag; its
    // content is the copy returned by readBytesAt.
    BerBuffer ret = new BerBuffer(readBytesAt(index), tag);
    return ret;
  }

  public int readIntAt(int index) throws BerException {
    seekElement(index);
    return readInt();
  }

  public int readInt() throws BerException {
    readHeader();
    int i = 0;
    int c = peekByte();
    // Accepts at most four content bytes, or five when the first is 0 and only carries the sign.
    // Starting from -1 when the top bit is set sign-extends the value: content FF 7F gives -256 |
    // 0xFF = -1, then -256 | 0x7F = -129.
    if (length > 5 || (length == 5 && c != 0)) {
      throw new BerError(BerError.ERR_DECODE);
    }
    int ret = (c & 0x80) != 0 ? -1 : 0;
    for (i = 0; i < length; i++) {
      ret = ret << 8 | readByte();
    }
    return ret;
  }

  public long readUnsignedIntAt(int index) throws BerException {
    seekElement(index);
    readHeader();
    int i = 0;
    int c = peekByte();
    if (length > 5 || (length == 5 && c != 0)) {
      throw new BerError(BerError.ERR_DECODE);
    }
    int si = (c & 0x80) != 0 ? -1 : 0; 
    for (i = 0; i < length; i++) {
      si = si << 8 | readByte();
    }
    // Masking the sign-extended int gives the unsigned value; content 00 FF FF FF FF builds -1 and
    // returns 4294967295.
    long ret = si & 0xffffffffL;
    return ret;
  }

  public long readLongAt(int index) throws BerException {
    seekElement(index);
    readHeader();
    int i = 0;
    int c = peekByte();
    // Up to eight content bytes, or nine with a leading 0, fill the long with the same sign
    // extension as readInt.
    if (length > 9 || (length == 9 && c != 0)) {
      throw new BerError(BerError.ERR_DECODE);
    }
    long ret = (c & 0x80) != 0 ? -1 : 0;
    for (i = 0; i < length; i++) {
      ret = ret << 8 | readByte();
    }
    return ret;
  }

  public byte[] readBytesAt(int index) throws BerException {
    seekElement(index);
    return readBytes();
  }

  public BerBuffer openConstructed() throws BerException {
    readHeader();
    BerBuffer ret = new BerBuffer(buffer, tag, this);
    // The child reads the same array from the start of this element's content. With indefinite
    // length its limit stays at the array's end, and the end-of-contents marker closes it instead.
    // This buffer's pos stays at the content start until the child's skipEndOfContents copies the
    // child's position back.
    ret.pos = pos;
    if (!indefinite) {
      ret.limit = pos + length;
    }
    return ret;
  }

  /**
   * Precondition: the child has consumed all its elements. An indefinite child steps pos over the
   * two end-of-contents bytes, while a definite child's pos already sits at its end; in both cases
   * the parent resumes from there.
   */
  public void skipEndOfContents() throws BerException {
    if (!isEndOfData()) {
      throw new BerError(BerError.ERR_DECODE);
    }
    if (constructed) {
      pos += 2;
    }
    if (parent != null) {
      parent.pos = pos;
    }
  }

  public byte[] readBytes() throws BerException {
    byte[] ret;
    readHeader();
    if (!indefinite) {
      if (pos + length > buffer.length) {
        throw new BerError(BerError.ERR_NO_DATA);
      }
      ret = new byte[length];
      System.arraycopy(buffer, pos, ret, 0, length);
      pos += length;
    } // indefinite: read the child elements
    else {
      // Indefinite length needs the constructed bit 0x20 in the tag. The result concatenates the
      // content of each child, recursing into nested indefinite children.
      if ((tag & 32) == 0) {
        throw new BerError(BerError.ERR_DECODE);
      }
      // Steps back over the two-byte header (a one-byte tag and the 0x80 length byte) so
      // openConstructed reads it again when it builds the child.
      pos -= 2;
      BerBuffer subBuffer = openConstructed();
      ByteBuilder bb = new ByteBuilder();
      while (!subBuffer.isEndOfData()) {
        bb.append(subBuffer.readBytes());
      }
      subBuffer.skipEndOfContents();
      ret = bb.toByteArray();
    }
    return ret;
  }

  public String readIpAddressAt(int index) throws BerException {
    byte[] info = readBytesAt(index);
    // Needs exactly four content bytes, each printed unsigned; FF 00 00 01 becomes 255.0.0.1.
    if (info.length != 4) {
      throw new BerError(BerError.ERR_DECODE);
    }
    return String.valueOf((info[0] & 0xff) + "." + (info[1] & 0xff) + "." +
                     (info[2] & 0xff) + "." + (info[3] & 0xff));
  }

  public int [] readOidAt(int index) throws BerException {
    seekElement(index);
    return readOid();
  }

  public int [] readOid() throws BerException {
    int len = 1;
    // Slot 0 is kept free so the first subidentifier can later be split into slots 0 and 1. At
    // most 254 subidentifiers fit before the 255 check throws.
    int [] ret = new int[255];
    readHeader();
    if (length == 0) {
      throw new BerError(BerError.ERR_DECODE);
    }
    int remaining = length;
    while (remaining > 0) {
      // Each subidentifier is base-128, high bit set on all but the last byte
      int value = 0;
      int byt;
      do {
        byt = readByte();
        // Rejects a value whose top seven bits are set, since the next shift by 7 would overflow
        // the int.
        if ((value & 0xfe000000) != 0) {
          throw new BerError(BerError.ERR_DECODE);
        }
        // For example, bytes 86 48 give (0 << 7) + 6 = 6, then (6 << 7) + 72 = 840.
        value = (value << 7) + (byt & ~0x80);
        --remaining;
      }
      while ((byt & 0x80) != 0);
      if (len == 255) {
        throw new BerError(BerError.ERR_DECODE, "MaxObjID value (255) has been reached.");
      }
      ret[len++] = value;
    }
    int [] ret2 = new int[len];
    System.arraycopy(ret, 0, ret2, 0, len);
    // The first encoded subidentifier holds the first two arcs (X * 40 + Y)
    int v1 = ret2[1];
    // Content 2B 06 01 stores [_, 43, 6, 1], which becomes [43 / 40, 43 % 40, 6, 1] = [1, 3, 6,
    // 1].
    ret2[0] = (int)(v1 / 40);
    ret2[1] = (int)(v1 % 40);
    ret = ret2;
    return ret;
  }

  public static String toOidString(int [] values) {
    StringBuffer sb = new StringBuffer();
    int len = values.length;
    for (int i = 0; i < len; i++) {
      // Each arc is printed as unsigned, so -1 appears as 4294967295, matching the wrap in
      // parseOid.
      sb.append(values[i] & 0xffffffffL);
      if (i < len - 1)
        sb.append('.');
    }
    return sb.toString();
  }

  public String readOidStringAt(int index) throws BerException {
    return toOidString(readOidAt(index));
  }

  public int readUnsignedByteAt(int index) throws BerException {
    seekElement(index);
    // seekElement leaves pos at the element's first byte, its tag, which is returned without
    // moving the cursor.
    return peekByte();
  }

  /**
   * Seeking backwards resets the count to element 0 at offset 0. From the cached mark it then
   * skips whole elements until markIndex equals index, and caches the new position. Indefinite
   * elements are skipped by reading them fully, since their length field gives no size.
   */
  public void seekElement(int index) throws BerException {
    if (index < markIndex) {
      mark = markIndex = 0;
    }
    pos = mark;
    while (markIndex < index) {
      readHeader();
      if (indefinite) {
        // Back up over the two header bytes so readBytes walks the whole element.
        pos -= 2;
        readBytes();
      }
      else {
        pos += length;
      }
      markIndex++;
    }
    mark = pos;
  }

  public void readHeader() throws BerException {
    tag = readByte();
    // Only one-byte tags are handled; low five bits of 0x1f, which start a multi-byte tag, are
    // rejected with ERR_VERSION (305).
    if ((tag & 0x1f) == 0x1f) {
      throw new BerError(305);
    }
    readLength();
  }

  public void readLength() throws BerException {
    int first = readByte();
    // End-of-contents is a 00 00 pair; the constructed bit 0x20 is masked off both bytes before
    // the test.
    endOfContents = (tag & ~32) == 0 && (first & ~32) == 0;
    if (endOfContents) {
      return;
    }
    // In the long form the low seven bits count the length bytes that follow, at most four, so 82
    // 01 00 gives 256. A count of 0 (byte 0x80) marks indefinite length.
    if ((first & 128) > 0) {
      byte initial = (byte)(first & ~128);
      indefinite = initial == 0;
      if (indefinite) {
        return;
      }
      if (initial > 4) {
        throw new BerError(BerError.ERR_DECODE);
      }
      // This local counter shadows the field, so only readByte advances the cursor.
      int pos = 0;
      length = 0;
      while (pos < initial) {
        length = length << 8 | readByte();
        ++pos;
      }
    } else {
      indefinite = false;
      length = first;
    }
  }

  public int peekByte() throws BerException {
    if (pos < limit) {
      return buffer[pos] & 0xff;
    }
    throw new BerError(447);
  }

  public int readByte() throws BerException {
    int ret;
    if (pos < limit) {
      ret = buffer[pos++] & 0xff;
    }
    else {
      throw new BerError(BerError.ERR_NO_DATA);
    }
    return ret;
  }

  public BerBuffer() {
    out = new java.io.ByteArrayOutputStream();
  }

  public static int[] parseOid(String oid) {
    int[] ret = new int[255];
    int pos = 0;
    int offset = 0;
    int length = 0;
    int ret_len = 0;
    int len = oid.length();
    while (offset < len) {
      while (offset < len && !Character.isDigit(oid.charAt(offset))) {
        offset++;
      }
      for (pos = offset; pos < len && Character.isDigit(oid.charAt(pos)); pos++) {
      }
      if (offset != pos) {
        ret[ret_len++] = (int)Long.parseLong(oid.substring(offset, pos));
      }
      offset = pos;
    }

    int[] ret2 = new int[ret_len];
    System.arraycopy(ret, 0, ret2, 0, ret_len);
    ret = ret2;
    return ret;
  }

  public void writeRaw(byte[] bytes) throws BerException {
    try {
      out.write(bytes);
    }
    catch (java.io.IOException ex) {
      throw new BerException(ex);
    }
  }

  public void writeOctetString(byte[] bytes) throws BerException {
    writeTaggedBytes(bytes, TAG_OCTET_STRING);
  }

  public void writeInteger(int value) throws BerException {
    writeIntWithTag(value, TAG_INTEGER);
  }

  public void writeBytesWithTag(byte[] bytes, int tag) throws BerException {
    writeTaggedBytes(bytes, tag);
  }

  public void writeOidStringWithTag(String oid, int tag) throws BerException {
    writeOidValue(parseOid(oid), tag);
  }

  public void writeOid(String oid) throws BerException {
    writeOidValue(parseOid(oid), TAG_OID);
  }

  public void writeIntWithTag(int value, int tag) throws BerException {
    int length = 4;
    // -0x800000 is 0xFF800000, the top nine bits. A leading byte is dropped while those bits are
    // all 0 or all 1, because the next byte's top bit still gives the sign. So 127 shrinks to one
    // byte 7F, 128 stays as 00 80, and -129 becomes FF 7F.
    int mask = -0x800000;
    while (((value & mask) == 0 || (value & mask) == mask) && length > 1) {
      length--;
      value <<= 8;
    }
    try {
      writeTagAndLength(out, tag, length);
    }
    catch (java.io.IOException ex) {
      throw new BerException(ex);
    }
    mask = 0xFF000000;
    while (length > 0) {
      out.write((byte)((value & mask) >>> 24));
      value <<= 8;
      length--;
    }
  }

  /**
   * Treats value as unsigned. A set top bit adds a leading 0 byte, and only leading bytes whose
   * top nine bits are all 0 are dropped. So 200 is written as 00 C8 and 0x80000000 as 00 80 00 00
   * 00.
   */
  public void writeSignedIntWithTag(int value, int tag) throws BerException {
    boolean extraSignBit = false;
    int length = 4;
    if (((((value & 0xFF000000) >>> 24) & 0x80) != 0)) {
      length++;
      extraSignBit = true;
    }
    int mask = -0x800000;
    while ((value & mask) == 0 && length > 1) {
      length--;
      value <<= 8;
    }
    try {
      writeTagAndLength(out, tag, length);
    }
    catch (java.io.IOException ex) {
      throw new BerException(ex);
    }
    if (extraSignBit) {
      out.write(0);
      length--;
    }
    mask = 0xFF000000;
    while (length > 0) {
      out.write((byte)((value & mask) >>> 24));
      value <<= 8;
      length--;
    }
  }

  /**
   * Always writes all eight bytes, plus a leading 0 when the top bit is set, with no trimming.
   * Each step emits the top byte of h and shifts the top byte of l into it.
   */
  public void writeLongWithTag(long value, int tag) throws BerException {
    boolean extraSignBit = false;
    int length = 8;
    int l = (int)value & 0xffffffff;
    int h = (int)(value >>> 32);
    int mask = 0xFF000000;
    if (((((h & mask) >>> 24) & 0x80) > 0)) {
      length++;
      extraSignBit = true;
    }
    try {
      writeTagAndLength(out, tag, length);
    }
    catch (java.io.IOException ex) {
      throw new BerException(ex);
    }

    if (extraSignBit) {
      out.write(0);
      length--;
    }
    while (length > 0) {
      out.write((byte)((h & mask) >>> 24));
      h = h << 8 | ((l & mask) >>> 24);
      l = l << 8;
      length--;
    }
  }

  /**
   * A null array is refused with ERR_ENCODE before anything is written.
   */
  public void writeTaggedBytes(byte[] bytes, int tag) throws BerException {
    if (bytes == null) {
      throw new BerError(BerError.ERR_ENCODE);
    }
    try {
      writeTagAndLength(out, tag, bytes.length);
      out.write(bytes);
    }
    catch (java.io.IOException ex) {
      throw new BerException(ex);
    }
  }

  public void writeIpAddressWithTag(String address, int tag) throws BerException {
    try {
      // The name is resolved with InetAddress.getByName, and its raw address bytes become the
      // content; a lookup failure becomes ERR_ENCODE.
      writeTaggedBytes(java.net.InetAddress.getByName(address).getAddress(), tag);
    }
    catch (java.net.UnknownHostException ex) {
      throw new BerError(BerError.ERR_ENCODE);
    }
  }

  public void writeEmptyTag(int tag) throws BerException {
    try {
      writeTagAndLength(out, tag, 0);
    }
    catch (java.io.IOException ex) {
      throw new BerException(ex);
    }
  }

  private void writeOidValue(int[] oidValues, int tag) throws BerException {
    int oid_length = oidValues.length;
    int i = 0;
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    // The first content byte packs the first two arcs as first * 40 + second; with fewer than two
    // arcs a single 0 byte is written instead.
    if (oid_length < 2) {
      bytes.write(0);
      i++;
    }
    else {
      bytes.write(oidValues[0] * 40 + oidValues[1]);
      i += 2;
    }
    while (i < oid_length) {
      int code = oidValues[i++];
      // 0-126, the value's encoding can be generated in a single octet.
      if (code < 0 || code >= 127) {
        // Find out how many groups of 7 bits we need...
        int mask_length = 0;
        int mask = 0x7f;
        int shift_count = 0;
        int test_mask = mask;
        // Finds the highest non-zero seven-bit group; mask becomes that group's mask and
        // mask_length its shift, so for 840 they are 0x3f80 and 7.
        while (test_mask != 0) {
          if ((code & test_mask) != 0) {
            mask = test_mask;
            mask_length = shift_count;
          }
          test_mask <<= 7;
          shift_count += 7;
        }
        while (mask != 0x7f) {
          // The top group holds only four bits, so shifting 0xf0000000 right by 7 gives 0x1e00000;
          // widening it to 0xfe00000 restores a full seven-bit group mask.
          if (mask == 0x1e00000) {
            mask = 0xfe00000;
          }
          // Every group but the last carries the continuation bit 0x80, so 840 is written as 86
          // 48.
          bytes.write(((code & mask) >>> mask_length) | 0x80);
          mask_length -= 7;
          // Shift the mask down by 7 bits until the
          // entire object id has been written out.
          mask >>>= 7;
        }
        // Last (or only) byte to write, no high bit
        bytes.write(code & mask);
      }
      else {
        // Can write it all as a single octet
        bytes.write(code);
      }
    }
    byte[] binary = bytes.toByteArray();
    try {
      writeTagAndLength(out, tag, binary.length);
      out.write(binary);
    }
    catch (java.io.IOException ex) {
      throw new BerException(ex);
    }
  }

  public void writeBuffer(BerBuffer other) throws BerException {
    try {
      // Appends other's content, preceded by its wrapTag header when one is set, so the bytes
      // match other.toByteArray().
      if (other.wrapTag != 0) {
        writeTagAndLength(out, other.wrapTag, other.out.size());
      }
      out.write(other.out.toByteArray());
    }
    catch (java.io.IOException ex) {
      throw new BerException(ex);
    }
  }

  private static void writeTagAndLength(java.io.OutputStream out, int tag, int length) throws java.io.IOException {
    out.write(tag);
    writeLength(out, length);
  }

  private static void writeLength(java.io.OutputStream out, int size) throws java.io.IOException {
    // Uses the short form below 128. Otherwise it writes 0x80 plus the count of significant bytes,
    // then those bytes high first, so 300 becomes 82 01 2C.
    if (size < 128) {
      out.write(size);
    }
    else {
      int sigBytes = 0;
      for (int i = 0; i < 4; i++) {
        if ((size >>> (8 * i)) != 0) {
          sigBytes = i + 1;
        }
      }
      out.write(sigBytes | 0x80);
      for (int i = sigBytes; i > 0; i--) {
        out.write((size >>> (8 * i - 8)) & 0xff);
      }
    }
  }

  public byte[] toByteArray() throws BerException {
    byte[] ret;
    // With wrapTag set the whole content becomes one element; after markSequence, five content
    // bytes come out as 30 05 followed by those bytes.
    if (wrapTag != 0) {
      java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
      try {
        writeTagAndLength(output, wrapTag, out.size());
        output.write(out.toByteArray());
        ret = output.toByteArray();
      }
      catch (java.io.IOException ex) {
        throw new BerException(ex);
      }
    }
    else {
      ret = out.toByteArray();
    }
    return ret;
  }
  public void markSequence() throws BerException {
    // Universal, constructed SEQUENCE
    wrapTag = 48;
  }

}
