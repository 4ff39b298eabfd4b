/*
 * Shared constants for CR and LF line endings as bytes and strings, empty arrays, and the platform
 * line and file separators. ConfigResult extends this class to use them unqualified.
 */
package TalvoLio;

import java.io.File;

public class SharedConstants {
  public static final byte[] EMPTY_BYTES = new byte[0];
  public static final char[] EMPTY_CHARS = new char[0];
  public static final String EMPTY_STRING = "";

  public static final byte CR_BYTE = 13;
  public static final byte LF_BYTE = 10;

  public static final String CR_STRING = "\r";
  public static final String LF_STRING = "\n";
  public static final String CRLF_STRING = CR_STRING + LF_STRING;
  public static final String COLON_STRING = ":";

  public static final byte[] CR_BYTES =
    new byte[] {CR_BYTE};

  public static final byte[] LF_BYTES =
    new byte[] {LF_BYTE};

  public static final byte[] CRLF_BYTES = 
    new byte[] {CR_BYTE, LF_BYTE};

  public static final byte[] DOUBLE_CRLF_BYTES = 
    new byte[] {CR_BYTE, LF_BYTE, CR_BYTE, LF_BYTE};

  public static final String LINE_SEPARATOR = System.getProperty("line.separator", CRLF_STRING);
  /**
   * Encoded with the platform default charset.
   */
  public static final byte[] LINE_SEPARATOR_BYTES = LINE_SEPARATOR.getBytes();
  public static final String FILE_SEPARATOR;
  public static String jdkVersion;

  static {
    FILE_SEPARATOR = File.separator;
    jdkVersion = System.getProperty("java.version", "1.1");
    // Keeps the text after the first dot: "1.8.0" gives "JDK8.0", and a version with no dot, such
    // as "11", gives "JDK11".
    jdkVersion = "JDK" + jdkVersion.substring(jdkVersion.indexOf(".")+1);
  }


}
