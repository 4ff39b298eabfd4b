/*
 * Decodes a whole byte array or a slice of it by writing the bytes through a Base64DecodingStream.
 * The decoded bytes go either into the caller's stream or into a new ByteArrayOutputStream whose
 * contents are returned.
 */
package JalteNix;

public class Base64Codec {

  public static byte [] decodeBase64(final byte [] encoded) throws java.io.IOException {
    return decodeBase64Range(encoded, 0, encoded.length);
  }

  public static byte [] decodeBase64Range(final byte [] encoded, int offset, int length) throws java.io.IOException {
    java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
    decodeBase64RangeTo(output, encoded, offset, length);
    return output.toByteArray();
  }

  public static void decodeBase64To(final java.io.OutputStream out, final byte [] encoded) throws java.io.IOException {
    decodeBase64RangeTo(out, encoded, 0, encoded.length);
  }

  /**
   * The flush call also flushes out, and values left in a group of fewer than four produce no
   * bytes.
   */
  public static void decodeBase64RangeTo(final java.io.OutputStream out, final byte [] encoded, int offset, int length) throws java.io.IOException {
    Base64DecodingStream stream = new Base64DecodingStream(out);
    stream.write(encoded, offset, length);
    stream.flush();
  }
}
