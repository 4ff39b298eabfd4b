package TalvoLio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

/**
 * Builds a MIME message from HTML text, embedding the referenced images and linked files.
 */
public class HtmlMimeMessage extends MessageBase implements XmlEventHandler {
  private int state = 0;

  public boolean streaming = false;
  private boolean preformatted = false;
  public Vector images = new Vector();
  private Vector links = new Vector();
  public Vector attachments = new Vector();
  private StringBuffer plainText = null;
  private StringBuffer htmlText = null;
  private String mimeBody = "";
  public String fileContent = "";
  public String directory = "";
  private EntryBuilder encoder = null;
  private FtpEventListener listener = null;


  /**
   * Creates a new HtmlMimeMessage with the given listener and thread context.
   *
   * @param listener
   * @param context
   */
  public HtmlMimeMessage(Object listener, Object context) {
    super(listener, context);
    if (listener instanceof FtpEventListener) {
      this.listener = (FtpEventListener)listener;
    }
    this.plainText = new StringBuffer();
    this.htmlText = new StringBuffer();
    this.encoder = new EntryBuilder(this, context);
  }

  /**
   * Composes the MIME message from the current text, images, attachments and linked files.
   *
   *
   * @throws XmlException
   */
  public void send() throws XmlException {
    performAction(1);
  }

  /**
   * Cancels an ongoing operation.
   *
   *
   * @throws XmlException
   */
  public void cancel() throws XmlException {
    performAction(0);
  }

  /**
   * Use this method to query the current state of the message.
   *
   *
   * @return
   */
  public int getState() {
    return this.state;
  }

  /**
   * The MIME formatted text.
   *
   *
   * @return
   */
  public String getBody() {
    return new StringBuffer().append(super.getBody()).append(this.mimeBody).toString();
  }

  /**
   * Performs the specified action: 0 cancels, 1 composes the message.
   *
   * @param action
   * @throws XmlException
   */
  private void performAction(int action) throws XmlException {
    // variable declarations
    File file;
    int i;
    int partIndex;

    StringBuffer buff;
    String linkPath;
    String linkConId;
    int msgPartCount;

    MimeMessage mimeMsg = null;
    MimeMessage mimeBase = null;

    file = null;

    if (action == 0) {       // Cancel
      this.signalInterrupt();

      return;
    }
    else if (action != 1) {  // Invalid Action
      return;
    }


    synchronized (this.lock) {
      if (this.state != 0) {
        throw new XmlException(166, "Busy performing current action.");
      }
      this.resetState();
      this.state = action;
    }

    try {
      file = EventLoopClient.eventQueueBridge.createTempFile("");
    } catch (IOException e) {
      this.state = 0;
      throw new XmlException(306, "Could not create temporary file.");
    }
    mimeMsg = new MimeMessage(null, this.lock);

    try {
      // Determine number of MIME parts.
      msgPartCount = 1 + images.size() + attachments.size() + links.size();

      // Determine the MIME message structure.
      if ((msgPartCount == 1)&&(htmlText.length() == 0)) {
        super.setContentFile(plainText.toString());
        this.setBody(this.getBody());
      } else {
        mimeMsg.config(String.valueOf(new StringBuffer("MaxParts=").append(msgPartCount + 3)));
        mimeMsg.truncateParts(msgPartCount);

        if (htmlText.length() > 0) {
          mimeBase = new MimeMessage(null, this.lock);
          mimeBase.truncateParts(2);
          if (getMimeOptions().length() > 0) mimeBase.config(getMimeOptions());
          mimeBase.setContentType("multipart/alternative");
          mimeBase.setPartContent(0, this.codec.encode(plainText.toString()));
          mimeBase.setPartContentType(0, "text/plain");
          mimeBase.setPartEncodingType(0, 1);
          mimeBase.setPartContent(1, this.codec.encode(htmlText.toString()));
          mimeBase.setPartEncodingType(1, 1);
          mimeBase.setPartContentType(1, "text/html");

          String charSet = this.codec.getCharset();
          if (charSet.length() > 0) {
            mimeBase.setPartContentTypeParams(0, String.valueOf(new StringBuffer("charset=\"").append(charSet).append("\"")));
            mimeBase.setPartContentTypeParams(1, String.valueOf(new StringBuffer("charset=\"").append(charSet).append("\"")));
          }

          if (msgPartCount > 1) {
            mimeBase.saveBuffer();
            mimeMsg.setPartContent(0, mimeBase.getData());
            mimeMsg.setPartEncodingType(0, 4);
            mimeMsg.getPart(0).setHeaders(mimeBase.getHeaders());
          } else {
            mimeBase.saveStream(StringUtil.openOutput(file.getAbsolutePath()));
            this.mimeBody = mimeBase.getHeaders();

            super.setContentFile("\r\nThis is a message encoded in MIME format.\r\n\r\n");
            this.setLocalPath(file.getAbsolutePath());
          }
          mimeBase = null;
        } else {
          if (msgPartCount > 1) {
            // Determine the appropriate encoding for the text part.
            if (this.codec.getCharset().length() != 0) {
              mimeMsg.setPartEncodingType(0, 0);
              mimeMsg.setPartContentTypeParams(0, String.valueOf(new StringBuffer("charset=\"").append(this.codec.getCharset()).append("\"")));
            } else {
              mimeMsg.setPartEncodingType(0, 1);
            }
            mimeMsg.setPartContentType(0, "text/plain");
            mimeMsg.setPartContent(0, (plainText == null) ? EMPTY_BYTES : this.codec.encode(plainText.toString()));
          } else {
            super.setContentFile(plainText.toString());
          }
        }

        if (msgPartCount > 1) {
          mimeMsg.setContentType("multipart/related");

          buff = new StringBuffer();
          partIndex = 1;
          for (i = 0; i < images.size(); i++) {
            String imagePath = resolvePath(this.getImage(i).getPath());
            this.checkFileExists(imagePath);
            String imageConId = this.getImage(i).contentId;
            mimeMsg.setPartFilePath(partIndex, imagePath);
            mimeMsg.setPartContentId(partIndex, String.valueOf(new StringBuffer("<").append(imageConId).append(">")));
            mimeMsg.setPartEncodingType(partIndex, 2);
            buff.setLength(0);
            buff.append(String.valueOf(new StringBuffer("name=\"").append(new File(imagePath).getName()).append("\"")));
            mimeMsg.setPartEncodingType(partIndex, 2);
            mimeMsg.setPartContentType(partIndex, this.getImage(i).contentType);
            mimeMsg.setPartContentTypeParams(partIndex, buff.toString());
            mimeMsg.setPartDisposition(partIndex, "inline");
            partIndex++;
          }
          for (i = 0; i < this.getAttachmentCount(); i++) {
            mimeMsg.partList.setElementAt(attachments.get(i), partIndex);
            partIndex++;
          }

          // linked files such as style sheets
          for (i = 0; i < links.size(); i++) {
            linkPath = this.getLinkPath(i);
            linkConId = this.imageCid(i, linkPath);

            linkPath = this.resolvePath(linkPath);
            this.checkFileExists(linkPath);

            mimeMsg.setPartFilePath(partIndex, linkPath);
            mimeMsg.setPartContentId(partIndex, String.valueOf(new StringBuffer("<").append(linkConId).append(">")));
            mimeMsg.setPartEncodingType(partIndex, 2);
            String ext = "";
            if (linkPath.lastIndexOf(".") >= 0) {
              ext = linkPath.substring(linkPath.lastIndexOf("."));
            }
            if (ext.equals(".css")) {
              mimeMsg.setPartEncodingType(partIndex, 1);
              mimeMsg.setPartContentType(partIndex, "text/css");
            } else {
              mimeMsg.setPartEncodingType(partIndex, 2);
              mimeMsg.setPartContentType(partIndex, this.getLinkType(i));
            }
            partIndex++;
          }

          mimeMsg.saveStream(StringUtil.openOutput(file.getAbsolutePath()));
          this.mimeBody = mimeMsg.getHeaders();
          super.setContentFile("\r\nThis is a message encoded in MIME format.\r\n\r\n");
          this.setLocalPath(file.getAbsolutePath());
        }
      }
      mimeMsg = null;

      super.doAction(3);
    }
    finally {
      if (file != null) {
        try {
          file.delete();
        } catch (Exception ex) {
          this.reportError(
              new XmlException(304,
               String.valueOf(new StringBuffer("Could not delete temporary file \"").append(file.getName()).append("\"."))));
        }
        file = null;
      }

      synchronized (this.lock) {
        this.state = 0;
        this.popThread();
        SocketUtils.notifyLock(this.lock);
      }
    }
  }

  /**
   * Reads or writes the CurrentDirectory setting; other settings go to the base class.
   *
   * @param config
   * @return
   * @throws XmlException
   */
  public String getSetting(NameValuePair config) throws XmlException {
    String result = null;

    if (config.nameMatches("CurrentDirectory")) {
      if (config.valueless) {
        result = this.directory;
      } else {
        this.setDirectory(config.value);
        result = "";
      }
    } else {
      result = super.getSetting(config);
    }

    return result;
  }

  /**
   * Loads the HTML document from the specified stream.
   *
   * @param is
   * @throws XmlException
   */
  public void loadStream(InputStream is) throws XmlException {
    this.readContent(new InputStreamReader(is));
  }

  /**
   * Ensures that the file exists in the file system.
   *
   * @param filePath
   * @throws XmlException
   */
  private void checkFileExists(String filePath) throws XmlException {
    if (!(new File(filePath)).exists()) {
      throw new XmlException(303,
         String.valueOf(new StringBuffer("File '").append(filePath).append("' does not exist.")));
    }
  }

  /**
   * The attachment data for an attachment.
   *
   * @param index
   * @return
   * @throws XmlException
   */
  public AttachmentPart getAttachment(int index) throws XmlException {
    this.ensureAttachment(index);
    return (AttachmentPart)attachments.elementAt(index);
  }

  /**
   * Makes sure current index is valid
   *
   * @param index
   * @throws XmlException
   */
  public void ensureAttachment(int index) throws XmlException {
    // create a default attachment on first access
    if (index >= 0 && index < attachments.size()) {
      if (attachments.elementAt(index) == null) {
        attachments.setElementAt(new AttachmentPart(), index);
      }
    } else {
      throw new XmlException(202, "Inavlid AttachmentIndex.");
    }
  }

  /**
   * The number of items in the Attachments collection.
   *
   * @return
   */
  public int getAttachmentCount() {
    return attachments.size();
  }

  /**
   * Shrinks or expands the array as needed.
   *
   * @param scale
   * @throws XmlException
   */
  private void resizeAttachments(int scale) throws XmlException {
    if (scale >= 0) {
      attachments.setSize(scale);
    }
  }

  /**
   * Add an attachment to the message.
   *
   * @param filePath
   * @throws XmlException
   */
  public void addAttachment(String filePath) throws XmlException {
    resizeAttachments(getAttachmentCount() + 1);
    this.getAttachment(getAttachmentCount() - 1).setFile(filePath);
  }

  /**
   * Clears the image and link lists.
   */
  private void clearLists() throws XmlException {
    images.clear();
    links.clear();
  }

  /**
   * Reads HTML data from the stream.
   *
   * @param reader
   * @throws XmlException
   */
  private void readContent(Reader reader) throws XmlException {
    int readLen;      // the number of characters read
    char[] chBuf;     // character buffer

    // reset the lists
    clearLists();

    // reset buffers, flags and set locals
    plainText.setLength(0);
    htmlText.setLength(0);
    this.preformatted = false;

    // initialize the entry builder
    this.encoder.reset();
    if (this.getParserOptions().length() > 0) this.encoder.config(this.getParserOptions());

    // read from stream
    chBuf = new char[1024 * 4];
    try {
      while ((readLen = reader.read(chBuf, 0, chBuf.length)) > 0) {
        if (this.streaming) {
          this.encoder.write(chBuf, 0, readLen);
        } else {
          htmlText.append(chBuf, 0, readLen);
        }
      }
    } catch (IOException ioex) {
      throw new XmlException(305, "Cannot read file.");
    }

    this.encoder.endDocument(false);
  }

  /**
   * The image stored at this index.
   *
   * @param index
   * @return
   * @throws XmlException
   */
  public ImageItem getImage(int index) throws XmlException {
    this.ensureImage(index);
    return (ImageItem)images.elementAt(index);
  }

  /**
   * Makes sure current index is valid
   *
   * @param index
   * @throws XmlException
   */
  public void ensureImage(int index) throws XmlException {

    // create a default image entry on first access
    if (index >= 0 && index < images.size()) {
      if (images.elementAt(index) == null) {
        images.setElementAt(new ImageItem(), index);
      }
    } else {
      throw new XmlException(202, "Inavlid ImageIndex.");
    }
  }

  /**
   * The HTML text to be parsed.
   *
   *
   * @return
   */
  public String getHtml() {
    return htmlText.toString();
  }
  /**
   * setter method
   *
   * @param value
   * @throws XmlException
   */
  public void setHtml(String value) throws XmlException {
    this.readContent(new StringReader(value));
  }

  /**
   * Stores the directory.
   *
   * @param aValue
   */
  public void setDirectory(String aValue) {
    if (aValue.equals("")) {
      aValue = ".";
    }
    directory = aValue;
  }

  /**
   * Resolves a relative path to the HTML document.
   *
   * @param path
   * @return
   */
  private String resolvePath(String path) {
    // variables
    boolean inProt;
    String newPath;
    String lowerPath;
    File gwDir[];

    // initialize locals
    inProt = false;

    {  // paths inside one of these directories are used as they are
      lowerPath = path.toLowerCase();
      gwDir = new File[] {new File(System.getProperty("java.io.tmpdir"))};
      for (int i = 0; i < gwDir.length; i ++) {
        if (lowerPath.startsWith(gwDir[i].getAbsolutePath().toLowerCase())) {
          inProt = true;
        }
      }
    }

    if (inProt) {
      newPath = path;
    } else {
      newPath = new File(this.directory, path).getAbsolutePath();
    }

    return newPath;
  }

  /**
   * Loads the HTML document from the specified file.
   *
   * @param filePath
   * @throws XmlException
   */
  public void loadFile(String filePath) throws XmlException {
    // variables
    FileInputStream fis;
    int readInt;
    byte readBuffer[];
    StringBuffer text;

    // store the converted path and create the text buffer
    fileContent = StringUtil.normalizePath(filePath);
    text = new StringBuffer();

    if (filePath.length() > 0) {
      // open file
      fis = null;
      readInt = 0;

      try {
        fis = new FileInputStream(filePath);
        readBuffer = new byte[1024 * 2];
        while ((readInt = fis.read(readBuffer)) != -1) {
          text.append(StringUtil.bytesToString(readBuffer, 0, readInt));
        }
        this.setDirectory(filePath.substring(0, (filePath.lastIndexOf(File.separator) + 1)));
      } catch (Exception ex) {
        throw new XmlException(303,
           String.valueOf(new StringBuffer("Could not open/read file \"").append(filePath).append("\".")));
      } finally {
        try {                // close file
          if (fis != null) {
            fis.close();
          }
        } catch (Exception ignore) {
        }
        fis = null;
      }
    }

    // read the stream buffer in
    this.readContent(new StringReader(text.toString()));
  }

  /**
   * Converts the passed in text to a String containing numeric character codes.
   *
   * @param fileName
   * @return
   */
  private String toCharCodes(String fileName) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < fileName.length(); i++) {
      char ch = fileName.charAt(i);
      if (Character.isLetterOrDigit(ch)) {
        buffer.append(ch);
      } else {
        buffer.append((int)ch);
      }
    }
    return buffer.toString();
  }

  /**
   * Returns the index of the item in question
   *
   * @param filePath
   * @param items
   * @return
   */
  private int indexOfItem(String filePath, Vector items) {
    for (int i = 0; i < items.size(); i++) {
      if (((EmbeddedItem)items.elementAt(i)).path.equals(filePath)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Searches for the file in the passed in collection and returns the content id.
   *
   * @param index
   * @param items
   * @param f
   * @return
   */
  private String registerItem(int index, Vector items, String f) {
    String fname = StringUtil.normalize(f);
    if (index == -1 || index >= items.size()) {
      index = indexOfItem(fname, items);
    }
    if (index == -1) {
      String extension = "";
      if (fname.lastIndexOf(".") >= 0) {
        extension = fname.substring(fname.lastIndexOf("."));
      }
      if (extension.equalsIgnoreCase(".GIF")) {
        items.add(new ImageItem(fname, toCharCodes(fname), "image/gif"));
      } else if (extension.equalsIgnoreCase(".JPG") || extension.equalsIgnoreCase(".JPEG")) {
        items.add(new ImageItem(fname, toCharCodes(fname), "image/jpeg"));
      } else {
        items.add(new ImageItem(fname, toCharCodes(fname), "application/binary"));
      }
      index = items.size() - 1;
    }
    String conId = ((ImageItem)items.elementAt(index)).contentId;
    if (conId == null) {
      ((ImageItem)items.elementAt(index)).contentId = toCharCodes(fname);
      conId = ((ImageItem)items.elementAt(index)).contentId;
    }
    return conId;
  }

  /**
   * Registers the file in the image list and returns its content id.
   */
  private String attachmentCid(int index, String f) {
    return registerItem(index, images, f);
  }

  /**
   * Registers the file in the linked file list and returns its content id.
   */
  private String imageCid(int index, String f) {
    return registerItem(index, links, f);
  }

  /**
   * Returns a linked file's path name.
   *
   * @param index
   * @return
   */
  private String getLinkPath(int index) {
    return ((EmbeddedItem)links.elementAt(index)).path;
  }

  /**
   * Returns a linked file's content type.
   *
   * @param index
   * @return
   */
  private String getLinkType(int index) {
    return ((EmbeddedItem)links.elementAt(index)).contentType;
  }

  /**
   * The plain text derived from the HTML code.
   *
   *
   * @return
   */
  public String getPlainText() {
    return plainText.toString();
  }

  /**
   * Replaces the plain text; null leaves it empty.
   *
   * @param plainText
   */
  public void setPlainText(String plainText) {
    this.plainText.setLength(0);
    if (plainText != null) {
      this.plainText.append(plainText);
    }
  }

  public void notifyConnectionStatus(String host, int port, String statusCode, String description) {
    if (listener != null) {
      listener.fireConnectionStatus(host, port, statusCode);
    }
  }

  public void fireProgress(int direction, String PITrail) {
    if (listener != null) {
      listener.firePITrail(direction, PITrail);
    }
  }

  public void fireStartTransfer(int direction) {
    if (listener != null) {
      listener.fireStartTransfer(direction);
    }
  }

  public void onTransfer(int direction, long bytesTransferred, byte[] text) {
    if (listener != null) {
      listener.fireTransfer(direction, bytesTransferred, segments[direction].progress(bytesTransferred));
    }
  }

  public void fireEndTransfer(int direction) {
    if (listener != null) {
      listener.fireEndTransfer(direction);
    }
  }

  public void fireError(int errorCode, String description) {
    if (listener != null) {
      listener.fireError(errorCode, description);
    }
  }

  public void fireCharacters(byte[] text) {
    boolean lastCharWasSpace = false;

    if (plainText.length()>0) {
      char lastChar = StringUtil.charAt(plainText,plainText.length()-1);
      if (lastChar==' '||lastChar=='\n') {
        lastCharWasSpace = true;
      }
    }

    String nText = new String(text);
    for (int i = 0; i < nText.length(); i++) {
      char ch = nText.charAt(i);
      switch (ch) {
      case '\u0001':
        plainText.append('<');
        lastCharWasSpace = false;
        htmlText.append("&lt;");
        break;
      case '\u0002':
        plainText.append('>');
        lastCharWasSpace = false;
        htmlText.append("&gt;");
        break;
      case '\u0003':
        plainText.append('&');
        lastCharWasSpace = false;
        htmlText.append("&amp;");
        break;
      case '\u0005':
        plainText.append('"');
        lastCharWasSpace = false;
        htmlText.append("&quot;");
        break;
      case '\u0004':
        plainText.append(' ');
        lastCharWasSpace = true;
        htmlText.append("&nbsp;");
        break;
      case ' ':
      case '\n':
      case '\t':
      case '\r':
        htmlText.append(ch);
        if (preformatted) {
          plainText.append(ch);
          lastCharWasSpace = true;
        } else {
          if (!lastCharWasSpace) {
            plainText.append(' ');
            lastCharWasSpace = true;
          }
        }
        break;
      default:
        plainText.append(ch);
        lastCharWasSpace = false;
        htmlText.append(ch);
        break;
      }
    }
  }

  private static char lastChar(StringBuffer buff) {
    return buff.length()==0?(char)255:StringUtil.charAt(buff,buff.length()-1);
  }

  public void fireStartPrefixMapping(String prefix, String uri) {}

  public void fireEndPrefixMapping(String prefix) {}

  public void fireIgnorableWhitespace(String text) {
    if (plainText.length()>0) {
      char lastChar = StringUtil.charAt(plainText,plainText.length()-1);
      if (lastChar!=' '&&lastChar!='\n') {
        plainText.append(' ');
      }
    }
    htmlText.append(text);
  }

  public void fireEvalEntity(String name, String[] newEntity) {
    if (name.equalsIgnoreCase("lt")) {
      newEntity[0] = "\u0001";
    } else if (name.equalsIgnoreCase("gt")) {
      newEntity[0] = "\u0002";
    } else if (name.equalsIgnoreCase("amp")) {
      newEntity[0] = "\u0003";
    } else if (name.equalsIgnoreCase("nbsp")) {
      newEntity[0] = "\u0004";
    } else if (name.equalsIgnoreCase("quot")) {
      newEntity[0] = "\u0005";
    }
  }

  public void fireStartElement(String uri, String localName, String qName, boolean reserved) {
    htmlText.append("<").append(qName);
    boolean isImg = qName.equalsIgnoreCase("IMG");
    boolean isLink = qName.equalsIgnoreCase("LINK");
    boolean isBody = qName.equalsIgnoreCase("BODY");
    if (qName.equalsIgnoreCase("PRE")) {
      preformatted = true;
    }
    for (int i = 0; i < encoder.attributes.size(); i++) {
      XmlAttribute att = (XmlAttribute)encoder.attributes.elementAt(i);
      String attName = att.name;
      String attValue = att.value;
      htmlText.append(" " + attName);
      if (attValue.length() > 0) {
        boolean isAbsoluteTarget = attValue.indexOf("://") >= 0;
        int q = attValue.indexOf("\"") > 0 ? '\'' : '\"';
        htmlText.append("=" + (char)q);
        if (isImg && !isAbsoluteTarget && attName.equalsIgnoreCase("SRC")) {
          htmlText.append("cid:" + attachmentCid(-1, attValue));
        } else if (isLink && !isAbsoluteTarget && attName.equalsIgnoreCase("HREF") && attValue.charAt(0) != '/') {
          htmlText.append("cid:" + imageCid(-1, attValue));
        } else if (isBody && !isAbsoluteTarget && attName.equalsIgnoreCase("BACKGROUND")) {
          htmlText.append("cid:" + imageCid(-1, attValue));
        } else {
          char[] arr = attValue.toCharArray();
          for (int j = 0; j < arr.length; j++) {
            switch (arr[j]) {
            case '\u0001':
              htmlText.append("&lt;");
              break;
            case '\u0002':
              htmlText.append("&gt;");
              break;
            case '\u0003':
              htmlText.append("&amp;");
              break;
            case '\u0005':
              htmlText.append("&quot;");
              break;
            case '\u0004':
              htmlText.append("&nbsp;");
              break;
            default:
              htmlText.append(arr[j]);
              break;
            }
          }
        }
        htmlText.append((char)q);
      }
    }
    htmlText.append(">");
    if (qName.equalsIgnoreCase("P")) {
      plainText.append("\r\n\r\n");
    } else if (qName.equalsIgnoreCase("BR")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("LI")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("UL")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("DT")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("DD")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("H1")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("H2")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("H3")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("H4")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("H5")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("H6")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("H7")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("H8")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("H9")) {
      plainText.append("\r\n");
    } else if (qName.equalsIgnoreCase("DIV")) {
      plainText.append("\r\n");
    }
  }

  public void fireEndElement(String uri, String localName, String qName, boolean reserved) {
    if (qName.equalsIgnoreCase("PRE")) {
      preformatted = false;
    }
    htmlText.append(new StringBuffer().append("</").append(qName).append(">").toString());
  }

  public void firePI(String target) {
    htmlText.append(new StringBuffer().append("<?").append(target).append(">").toString());
  }

  public void fireComment(String comment) {
    htmlText.append(new StringBuffer().append("<!--").append(comment).append("-->").toString());
  }

  public void fireSpecialSection(String section, String value) {
    htmlText.append(new StringBuffer().append("<![ ").append(section).append(" [").append(value).append("]]>").toString());
  }

  public void fireMeta(String meta) {
    htmlText.append(new StringBuffer().append("<!").append(meta).append(">").toString());
  }

}
