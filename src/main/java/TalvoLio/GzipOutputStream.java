package TalvoLio;

/**
 * gzip framing: header, deflate data, then the checksum and input length.
 */
public class GzipOutputStream extends CompressingOutputStream
{
  // .gz file header
  private static byte[] gzipHeader = new byte[] { 31, (byte)139 };

  public long modificationTime = 0L;
  /**
   * Milliseconds become whole seconds, e.g. 1500 becomes 1.
   */
  public void setModificationTime(long value)
  {
    // store time in UNIX time (seconds since Jan 1, 1970)
    modificationTime = (long)(value / 1000);
  }

  // running length count
  public long inputSize;

  // file name or ""
  public String fileName = "";

  // checksum object to compute CRC
  private ContextRequest crc = new ContextRequest();

  public GzipOutputStream(java.io.OutputStream stream)
  {
    this(stream, /* fileName */ "", null);
  }

  /**
   * checksum sees the compressed output bytes via the sink, not the uncompressed input counted by
   * crc.
   */
  public GzipOutputStream(java.io.OutputStream stream, String fileName, Checksum checksum)
  {
    sink = new BufferedOutputSink(stream, checksum);
    this.fileName = fileName;

    // create encoder
    encoder = new DeflateWriter(sink);
    headerWritten = false;

    inputSize = 0;
  }
  
  
  public void writeHeader()
      throws java.io.IOException
  {
    // write magic + compression method
    sink.writeBytes(gzipHeader, 0, 2);
    // Compression method 8 is deflate.
    sink.writeByte(8);

    // write file name flag
    sink.writeByte(fileName.equals("") ? 0 : 8);

    // write modification date (in seconds)
    if (modificationTime == 0)
      this.setModificationTime((new java.util.Date()).getTime());

    // Goes through the encoder straight to the sink, little-endian. The int cast keeps the low 32
    // bits.
    writeInt((int)(modificationTime & 0xFFFFFFFF));

    // extra compression flag
    sink.writeByte(0);

    // OS unknown (255)
    sink.writeByte(255);

    // write file name
    byte[] fileBytes = StringUtil.toBytes(fileName);

    sink.writeBytes(fileBytes, 0, fileBytes.length);

    if (fileName.length() > 0)
      sink.writeByte(0);
  }


  /**
   * The super call writes the header first. Only then are crc and inputSize updated with the
   * uncompressed input, which write(int) and write(byte[]) also route through here.
   */
  public void write(byte[] buffer, int offset, int count)
      throws java.io.IOException
  {
    super.write(buffer, offset, count);    // write header if necessary

    crc.update(buffer, offset, count);
    inputSize += count;
  }

  public void writeTrailer()
      throws java.io.IOException
  {
    // write CRC and input length, as integer
    writeInt((int)(this.crc.getValue() & 0xFFFFFFFF));
    // The length is stored modulo 2^32, e.g. 2^32 + 10 input bytes records 10.
    writeInt((int)(inputSize & 0xFFFFFFFF));
  }
}
