package TalvoLio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import org.junit.Test;

/** The gzip and zlib writers, read back with java.util.zip. */
public class CompressionTest {

  static byte[] sample() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 3000; i++)
      sb.append("line ").append(i % 97).append(i % 5 == 0 ? " of the sample text\n" : ";");
    return sb.toString().getBytes();
  }

  static byte[] readAll(InputStream in) throws Exception {
    return in.readAllBytes();
  }

  @Test(timeout = 10000)
  public void gzipWriterOutputIsReadByJavaUtilZip() throws Exception {
    byte[] data = sample();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GzipOutputStream gz = new GzipOutputStream(out, "report.txt", null);
    gz.setModificationTime(1000000000000L);
    gz.write(data, 0, 1500);
    gz.flush();
    int flushed = out.size();
    gz.write(data, 1500, data.length - 1500);
    gz.close();
    byte[] z = out.toByteArray();

    assertTrue(flushed > 10 && flushed < z.length);
    assertArrayEquals(data, readAll(new GZIPInputStream(new ByteArrayInputStream(z))));
    assertTrue(z.length < data.length / 4);
    // FNAME flag and the zero-terminated name follow the 10-byte header
    assertEquals(8, z[3]);
    assertEquals("report.txt", new String(z, 10, 10));
    assertEquals(0, z[20]);
    assertEquals(1000000000, (z[4] & 0xFF) | (z[5] & 0xFF) << 8 | (z[6] & 0xFF) << 16 | (z[7] & 0xFF) << 24);

    // no name: no flag; an empty stream still decodes
    out.reset();
    new GzipOutputStream(out).close();
    assertEquals(0, out.toByteArray()[3]);
    assertEquals(0, readAll(new GZIPInputStream(new ByteArrayInputStream(out.toByteArray()))).length);
  }

  @Test(timeout = 10000)
  public void zlibWriterOutputIsReadByJavaUtilZip() throws Exception {
    byte[] data = sample();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ZlibOutputStream zs = new ZlibOutputStream(out);
    zs.setLevel(9);
    for (int i = 0; i < data.length; i += 777)
      zs.write(data, i, Math.min(777, data.length - i));
    zs.close();
    assertArrayEquals(data, readAll(new InflaterInputStream(new ByteArrayInputStream(out.toByteArray()))));
    try {
      zs.write(1);
      fail();
    } catch (java.io.IOException e) { }
  }
}
