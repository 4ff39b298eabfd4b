/*
 * Decodes text written to it one byte at a time, where each character carries six bits, and
 * forwards the decoded bytes to the wrapped stream. Each byte is looked up in DECODE_TABLE, and
 * usable values collect in quad. Once four are held, decodeQuad packs them into up to three output
 * bytes and empties the group. Characters that map to -1 or lie outside 0..127 are dropped, so
 * characters the table does not accept can be mixed in without disturbing the count.
 */
package JalteNix;

public class Base64DecodingStream extends java.io.OutputStream {
  /**
   * Stays null when the stream is built with the no-argument constructor.
   */
  private java.io.OutputStream out = null;
  /**
   * Pending six-bit values of the current group, valid at indexes 0 to quadCount - 1; quadCount
   * returns to 0 after each group is decoded.
   */
  private byte[] quad = new byte[4];
  private int quadCount = 0;

  // ASCII to Base64 value; -1 marks ignored characters, 99 marks the pad character.
  private static final byte[] DECODE_TABLE = new byte[128];

  private static final int TABLE_SIZE = DECODE_TABLE.length;

  static {
    // ASCII to Base64 table
    int i = 0;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = 62;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = 63;
      DECODE_TABLE[i++] = 52;
      DECODE_TABLE[i++] = 53;
      DECODE_TABLE[i++] = 54;
      DECODE_TABLE[i++] = 55;
      DECODE_TABLE[i++] = 56;
      DECODE_TABLE[i++] = 57;
      DECODE_TABLE[i++] = 58;
      DECODE_TABLE[i++] = 59;
      DECODE_TABLE[i++] = 60;
      DECODE_TABLE[i++] = 61;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = 99;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = 0;
      DECODE_TABLE[i++] = 1;
      DECODE_TABLE[i++] = 2;
      DECODE_TABLE[i++] = 3;
      DECODE_TABLE[i++] = 4;
      DECODE_TABLE[i++] = 5;
      DECODE_TABLE[i++] = 6;
      DECODE_TABLE[i++] = 7;
      DECODE_TABLE[i++] = 8;
      DECODE_TABLE[i++] = 9;
      DECODE_TABLE[i++] = 10;
      DECODE_TABLE[i++] = 11;
      DECODE_TABLE[i++] = 12;
      DECODE_TABLE[i++] = 13;
      DECODE_TABLE[i++] = 14;
      DECODE_TABLE[i++] = 15;
      DECODE_TABLE[i++] = 16;
      DECODE_TABLE[i++] = 17;
      DECODE_TABLE[i++] = 18;
      DECODE_TABLE[i++] = 19;
      DECODE_TABLE[i++] = 20;
      DECODE_TABLE[i++] = 21;
      DECODE_TABLE[i++] = 22;
      DECODE_TABLE[i++] = 23;
      DECODE_TABLE[i++] = 24;
      DECODE_TABLE[i++] = 25;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = -1;
      DECODE_TABLE[i++] = 26;
      DECODE_TABLE[i++] = 27;
      DECODE_TABLE[i++] = 28;
      DECODE_TABLE[i++] = 29;
      DECODE_TABLE[i++] = 30;
      DECODE_TABLE[i++] = 31;
      DECODE_TABLE[i++] = 32;
      DECODE_TABLE[i++] = 33;
      DECODE_TABLE[i++] = 34;
      DECODE_TABLE[i++] = 35;
      DECODE_TABLE[i++] = 36;
      DECODE_TABLE[i++] = 37;
      DECODE_TABLE[i++] = 38;
      DECODE_TABLE[i++] = 39;
      DECODE_TABLE[i++] = 40;
      DECODE_TABLE[i++] = 41;
      DECODE_TABLE[i++] = 42;
      DECODE_TABLE[i++] = 43;
      DECODE_TABLE[i++] = 44;
      DECODE_TABLE[i++] = 45;
      DECODE_TABLE[i++] = 46;
      DECODE_TABLE[i++] = 47;
      DECODE_TABLE[i++] = 48;
      DECODE_TABLE[i++] = 49;
      DECODE_TABLE[i++] = 50;
      DECODE_TABLE[i++] = 51;
  }

  public Base64DecodingStream() {
  }

  public Base64DecodingStream(java.io.OutputStream out) {
    this.out = out;
  }

  /**
   * Feeds length bytes starting at offset one at a time. A byte at or above 128 unsigned is
   * negative here, so it fails the range check in write(int) and is skipped.
   */
  public void write(final byte [] data, int offset, int length) throws java.io.IOException {
    for (int i = offset; i < offset + length; i++) {
      write(data[i]);
    }
  }

  /**
   * Only a non-negative table entry joins the group, so ignored characters never advance
   * quadCount. The pad value 99 does join the group. decodeQuad is tried after every byte and does
   * nothing until the fourth value arrives.
   */
  public void write(int b) throws java.io.IOException {
    if (b >= 0 && b < TABLE_SIZE && DECODE_TABLE[b] >= 0) {
      quad[quadCount++] = DECODE_TABLE[b];
    }
    decodeQuad();
  }

  /**
   * write empties each group as soon as it fills, so quadCount is below four here and this call
   * emits nothing; a partial group stays buffered while out is flushed.
   */
  public void flush() throws java.io.IOException {
    decodeQuad();
    out.flush();
  }

  private void decodeQuad() throws java.io.IOException {
    if (quadCount < 4) {
      return;
    }
    int out_count;
    // A pad value of 99 in the last slot means two output bytes, and in the last two slots one
    // byte. For example, the values 19, 22, 99, 99 give only 19 << 2 | 22 >>> 4 = 77.
    if (quad[3] == 99) {
      if (quad[2] == 99) {
        out_count = 1;
      }
      else {
        out_count = 2;
      }
    }
    else {
      out_count = 3;
    }

    // Each output byte takes bits from two neighbouring six-bit values and is masked to 8 bits.
    // For 19, 22, 5, 46 the bytes are 77, (352 | 1) & 255 = 97 and (320 | 46) & 255 = 110.
    switch (out_count) {
      case 3:
        out.write((quad[0] << 2 | quad[1] >>> 4) & 255);
        out.write((quad[1] << 4 | quad[2] >>> 2) & 255);
        out.write((quad[2] << 6 | quad[3]) & 255);
        break;
      case 2:
        out.write((quad[0] << 2 | quad[1] >>> 4) & 255);
        out.write((quad[1] << 4 | quad[2] >>> 2) & 255);
        break;
      case 1:
        out.write((quad[0] << 2 | quad[1] >>> 4) & 255);
        break;
    }
    quadCount = 0;
  }
}
