/*
 * Describes one MIME body part: its header block, content type, disposition, transfer encoding and
 * names, plus a body taken from a file path, byte array or stream. The body can be deferred: a
 * part built with dataReady false and a MimeMessage source stays empty until getData or
 * getFilePath calls loadData, which has the source fill it once. Setters fill in type and encoding
 * when neither is set, from the file extension or from the bytes. The name and disposition
 * parameter strings are rebuilt lazily after setPartName or setFileName clears them.
 */
package TalvoLio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class ConfigResult extends SharedConstants implements Cloneable {

  /**
   * Order matters: encodingIndex points into this array, and getSize treats index 2 (base64) as
   * needing a 3/4 size estimate.
   */
  static public final String[] transferEncodings =
    {"7bit", "quoted-printable", "base64", "8bit", "binary"};

  private static final Hashtable contentTypes = createContentTypeTable();

  public String headers = "";
  public String contentType = "", nameParameter = "", 
                        disposition = "", dispositionType = "",
                        dispositionParams = "",
                        transferEncoding = "",
                        fileName = "", name = "";

  private String filePath = "";
  public InputStream inputStream = null;
  public OutputStream outputStream = null;
  public byte[] data = EMPTY_BYTES;
  public int encodingIndex = -1;

  /**
   * While false, the body still sits in dataSource, and dataLength holds its encoded length for
   * getSize.
   */
  private boolean dataReady = true;
  private MimeMessage dataSource = null;
  public long dataStart = -1, dataLength = -1;


  private static Hashtable createContentTypeTable() {
    Hashtable contentTypes = new Hashtable();
    SocketUtils.put(contentTypes, "htm",  new String[] {"text/html",   transferEncodings[1]});
    SocketUtils.put(contentTypes, "txt",  new String[] {"text/plain",  transferEncodings[1]});
    SocketUtils.put(contentTypes, "jpg",  new String[] {"image/jpeg",  transferEncodings[2]});
    SocketUtils.put(contentTypes, "gif",  new String[] {"image/gif",   transferEncodings[1]});
    SocketUtils.put(contentTypes, "bmp",  new String[] {"image/bmp",   transferEncodings[1]});
    SocketUtils.put(contentTypes, "exe",  new String[] {"application/stream", transferEncodings[2]});
    return contentTypes;
  }

  public ConfigResult(String filePath) {
    setFilePath(filePath);
  }

  public ConfigResult(byte[] data) {
    setData(data);
  }

  public ConfigResult(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  public ConfigResult() {
    this(true, null);
  }

  public ConfigResult(boolean dataReady, MimeMessage dataSource) {
    this.dataReady = dataReady;
    this.dataSource = dataSource;
  }

  public String getDispositionParams() {
    // An empty string means not built yet, so a part with neither a name nor a file name is
    // rebuilt on every call.
    if (dispositionParams.length() == 0)
      buildDispositionParams();
    return dispositionParams;
  }

  public String getNameParameter() {
    if (nameParameter.length() == 0)
      buildNameParameter();
    return nameParameter;
  }

  public String getFilePath() {
    loadData(true);
    return filePath;
  }

  public byte[] getData() {
    loadData(false);
    return data;
  }

  private void loadData(boolean filePath) {
    // Runs at most once. After processPart fills the part, the flag is set and the source is
    // released. dataStart and dataLength are then reset to describe the loaded array.
    if (!dataReady && dataSource != null) {
      dataSource.processPart(this, filePath); 
      dataReady = true;
      dataSource = null;
      dataStart = 0;
      dataLength = data.length;
    }
  }

  /**
   * Before loading, the size is estimated from the encoded length, e.g. 400 base64 characters give
   * 300. After loading, the order is filePath length, then fileName length, then dataLength, then
   * data.length. The result is truncated to int.
   */
  public int getSize() {
    if (!dataReady) 
      switch(encodingIndex) {
        case 2:  return (int) (dataLength * 3 / 4);
        default: return (int) dataLength;
      }
    else if (filePath.length() > 0)
      return (int) new File(filePath).length();
    else if (fileName.length() > 0)
      return (int) new File(fileName).length(); 
    else
      return (int) (dataLength > 0 ? dataLength : data.length);
  }

  public void writeTo(OutputStream out) throws XmlException {
    // Remembers the target stream. getData may trigger the deferred load first, and an IOException
    // becomes XmlException 304.
    outputStream = out;
    try {
      out.write(this.getData());
    }
    catch(IOException e) {
      throw new XmlException(304, "Cannot write to file: " + XmlException.messageOf(e));
    }
  }

  public void setHeaders(String headers) {
    this.headers = normalizeHeaders(headers);
  }

  private static String normalizeHeaders(String headers) {
    if (headers == null || headers.length() == 0)
      return "";
    else if (headers.endsWith(CR_STRING)) 
      headers += LF_STRING + CRLF_STRING;
    else
      headers += CRLF_STRING + CRLF_STRING;

    // The appended line end guarantees that a CRLFCRLF exists, and cutting two characters past it
    // leaves exactly one trailing CRLF. For example, "A: b" becomes "A: b\r\n\r\n" and then "A:
    // b\r\n"; anything after an embedded blank line is dropped.
    int  crlfCrlf = headers.indexOf(CR_STRING + LF_STRING + CR_STRING + LF_STRING);
    headers = headers.substring(0, crlfCrlf+2);       
    return headers;
  }
  
  public void setFileName(String fileName) {
    this.fileName = fileName;
    if (contentType.length() == 0) {
      try {
        // The extension is the text after the last dot, or the whole name when there is no dot. A
        // known extension also sets the encoding, and an unknown one gives
        // application/octet-stream. Any exception, such as one from a null name, is swallowed and
        // leaves the type unchanged.
        String ext = fileName.substring(fileName.lastIndexOf('.')+1).toLowerCase();
        String[] typeEnc = null;
        if ((typeEnc = (String[]) SocketUtils.get(contentTypes, ext)) != null) {
          this.contentType = typeEnc[0];
          setTransferEncoding(typeEnc[1]);
        }
        else {
          this.contentType = "application/octet-stream";
        }
      }
      catch(Exception e) {
      }
    }

    // Cleared so that getDispositionParams rebuilds it with the new file name.
    dispositionParams = "";
  }

  public void setPartName(String partName) {
    this.name = partName;
    nameParameter = "";
  }

  private void buildNameParameter() throws XmlException {
    String partName2 = name;
    nameParameter = partName2.length() > 0 ?
                    "name=\"" + partName2 + "\"" :
                    "";
  }

  private void buildDispositionParams() throws XmlException {  
    String partName2 = name;
    String fileName2 = fileName;

    StringBuffer params = new StringBuffer();    
    if (partName2.length() > 0)
      params.append("name=\"" + partName2 + "\"; ");
    if (fileName2.length() > 0)
      params.append("filename=\"" + fileName2 + "\"");

    dispositionParams = params.toString();    
  }

  public void setFilePath(String path) {
    if (path == null) {
      filePath = "";
      return;
    }

    filePath = path;
    // Only when neither encoding nor type is set, the part becomes an attachment named after the
    // last path element. Base64 is set first and setFileName may override it, so "x.txt" ends up
    // quoted-printable while an unknown extension stays base64.
    if (transferEncoding.length() == 0 && contentType.length() == 0) {
      String fileName = new File(path).getName();
      setEncodingIndex(2);
      setPartName(fileName);
      dispositionType = "attachment";
      setFileName(fileName);
    }
  }

  public void setHeaders(byte[] b, int offset, int len) {
    setHeaders(StringUtil.bytesToString(b, offset, len));
  }

  public void setData(byte[] data) {
    this.data = data != null ? data : EMPTY_BYTES;

    // Guess encoding and type from the content when neither is set yet
    if (transferEncoding.length() == 0 && contentType.length() == 0) {
      boolean highChars = false, isBinary = false;

      // Scans from the end. The first control byte other than CR, LF or TAB marks the data as
      // binary and stops the scan. Bytes from 0x80 up are negative, sign-extend to large chars and
      // count as high.
      for (int i = this.data.length - 1; i >= 0; i--) {
        char c = (char) data[i];

        if (c < 32 && c != 13 && c != 10 && c != 9) {
          highChars = false;
          isBinary = true;
          break;
        }
        else {
          if (c > 126)
            highChars = true;
        }
      }

      // Any high byte in text gives text/plain with quoted-printable. Plain ASCII text and empty
      // data give text/plain with base64, and binary data gives application/octet-stream with
      // base64.
      transferEncoding = highChars ?
        transferEncodings[1] : transferEncodings[2];

      contentType = isBinary ?
       "application/octet-stream" : "text/plain";
    }
  }

  public void setEncodingIndex(int idx) {
    this.encodingIndex = idx;
    // An index outside the table is still stored, but transferEncoding is cleared.
    transferEncoding = (idx >= 0 && idx < transferEncodings.length) ?
      transferEncodings[idx] : "";
  }

  public void setTransferEncoding(String enc) {
    this.transferEncoding = enc;
    this.encodingIndex = -1;

    // Matching ignores case; an unknown name is kept as given, with encodingIndex -1.
    for (int i = 0; i < transferEncodings.length; i++) {
      if (StringUtil.equalsIgnoreCase(transferEncodings[i], enc)) {
        encodingIndex = i;
        break;
      }
    }
  }

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
