/*
 * Parses and builds MIME multipart messages. Decoding reads the root header block and body from a
 * file path held in the root part's data, from a byte buffer, or from a markable stream, and
 * records each part's byte offset and length rather than copying its content; processPart later
 * reopens the same source and decodes that range. Encoding builds header text for the root and for
 * each part, then writes the boundary-separated bodies to a file, buffer or stream while reporting
 * progress. Every operation passes through runAction, which allows one action at a time under the
 * inherited lock, and lastAction tells later reads which source the stored offsets refer to.
 * Header and progress events go to an optional listener.
 */
package TalvoLio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Relies on the inherited lock for action exclusion and on the inherited codec to turn header
 * bytes into strings and to fold long header lines.
 */
public class MimeMessage extends EventLoopClient {
    /**
     * Error codes carried by XmlException; the methods below throw the literal values, for example
     * 280 from truncateParts, 282 when a part has no closing boundary, 284 on a concurrent action
     * and 290 from decodeStream.
     */
    public static final int ERR_INVALID_PART_INDEX = 280;
    public static final int ERR_UNKNOWN_MIME_TYPE = 281;
    public static final int ERR_NO_BOUNDARY = 282;
    public static final int ERR_INVALID_STATE = 283;
    public static final int ERR_BUSY = 284;
    public static final int ERR_INVALID_PARAMETER = 286;
    public static final int ERR_FILE_WRITE = 287;
    public static final int ERR_NO_SEPARATOR = 289;
    public static final int ERR_STREAM_NOT_SEEKABLE = 290;
    /**
     * A single coder whose input and output are attached for one part at a time and set back to
     * null in each finally block, so part reads and writes cannot overlap.
     */
    private MimeCoder coder;
    /**
     * Zero means idle; any other value is the action code running now, set only inside the lock in
     * runAction.
     */
    public int currentAction;
    /**
     * Code of the most recent action, recorded even when that action failed; processPart and
     * getData use it to decide how to reopen the source.
     */
    private int lastAction;
    /**
     * Empty until it is read from the root Content-Type parameters, set by the caller, or
     * generated by ensureBoundary.
     */
    public String boundary;
    private String boundaryPrefix;
    /**
     * Root-level headers as MimeHeader name/value pairs; setHeaders replaces them and getHeaders
     * serialises them.
     */
    public Vector parts;
    /**
     * Cap on how many parts parseStream collects, and also the index that getPart maps to the root
     * part.
     */
    public int maxParts;
    private boolean includeHeaders;
    /**
     * Cursor into headerBytes shared by hasNextHeader and readHeader; parseHeaders resets it to
     * zero before each header block.
     */
    private int parsePosition;
    /**
     * Raw header block being parsed; readHeader expects it to end with CRLF.
     */
    private byte[] headerBytes;
    private byte[] headerName;
    private byte[] headerValue;
    /**
     * Root data captured at the start of a decode: file path bytes for action 1, message bytes for
     * actions 2 and 6.
     */
    private byte[] sourceData;
    /**
     * Sum of all part sizes plus one while writing; it is the divisor for per-part progress
     * shares.
     */
    private long totalSize;
    /**
     * Progress percentage already handed out to earlier parts during a write.
     */
    private int progressOffset;
    /**
     * When true, Content-Type is written on one line instead of going through the codec's folding.
     */
    public boolean plainHeaders;
    /**
     * Chooses whether the first boundary line is preceded by CRLF.
     */
    public boolean useCrLf;
    public String tempFilePath;
    /**
     * Parts in message order; slots may hold null after truncateParts grows the list.
     */
    public Vector partList;
    /**
     * Stands for the whole message; its data holds the file path for file actions and message
     * bytes for buffer actions.
     */
    private ConfigResult rootPart;
    /**
     * Caller's stream for action 6, kept so processPart can read part ranges from it after
     * parsing.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    private MimeListener listener;
    /**
     * Set while parsing whenever any MIME-Version header is met; parseStream clears it before
     * parsing the root headers.
     */
    private boolean sawMimeVersion;
    /**
     * When true, a message without a MIME-Version header is rejected with 281.
     */
    private boolean requireVersionHeader;

    public MimeMessage(Object listenerObject, Object threadLock) {
        super(threadLock);
        // The coder gets its own lock object, separate from the one passed to this client.
        this.coder = new MimeCoder(null, new Object());
        this.currentAction = 0;
        this.lastAction = 0;
        this.boundary = "";
        this.boundaryPrefix = "boundary";
        this.parts = new Vector();
        this.maxParts = 0;
        this.includeHeaders = false;
        this.parsePosition = 0;
        this.headerBytes = ClientBase.EMPTY_BYTES;
        this.headerName = ClientBase.EMPTY_BYTES;
        this.headerValue = ClientBase.EMPTY_BYTES;
        this.sourceData = ClientBase.EMPTY_BYTES;
        this.totalSize = 0L;
        this.progressOffset = 0;
        this.plainHeaders = false;
        this.useCrLf = true;
        this.tempFilePath = "";
        this.partList = new Vector();
        this.rootPart = null;
        this.inputStream = null;
        this.outputStream = null;
        this.listener = null;
        this.sawMimeVersion = false;
        this.requireVersionHeader = false;
        // Events are dropped unless the given object implements MimeListener.
        if (listenerObject instanceof MimeListener) {
            this.listener = (MimeListener)listenerObject;
        }
        // setMaxParts also calls reset, which creates rootPart; without this call rootPart would
        // stay null and every property accessor would fail.
        this.setMaxParts(100);
    }

    /**
     * Reads a setting when the pair has no value and returns its text, otherwise writes it and
     * returns an empty string; names not handled here go to the superclass.
     */
    public String getSetting(final NameValuePair prop) throws XmlException {
        String value = "";
        if (prop.nameMatches("TempFilePath")) {
            if (prop.valueless) {
                value = this.tempFilePath;
            }
            else {
                this.setTempFilePath(prop.value);
            }
        }
        else if (prop.nameMatches("MaxParts")) {
            if (prop.valueless) {
                value = value.concat(String.valueOf(String.valueOf(this.maxParts)));
            }
            else {
                // Changing MaxParts goes through setMaxParts and so discards all parts, the
                // boundary and the root part.
                this.setMaxParts(prop.asInt());
            }
        }
        else if (prop.nameMatches("IncludeHeaders")) {
            if (prop.valueless) {
                value = value.concat(String.valueOf(String.valueOf(this.includeHeaders)));
            }
            else {
                this.includeHeaders = prop.asBoolean();
            }
        }
        else if (prop.nameMatches("RequireVersionHeader")) {
            if (prop.valueless) {
                value = value.concat(String.valueOf(String.valueOf(this.requireVersionHeader)));
            }
            else {
                this.requireVersionHeader = prop.asBoolean();
            }
        }
        else {
            value = super.getSetting(prop);
        }
        return value;
    }

    /**
     * The truncation is followed by reset, which clears partList anyway, so any call leaves no
     * parts, an empty boundary and a new root part.
     */
    public void setMaxParts(final int newCount) {
        this.maxParts = newCount;
        if (this.partList.size() > newCount) {
            this.partList.setSize(newCount);
        }
        this.reset();
    }

    /**
     * Only the boundary, part list and root part are replaced; the root header list in parts and
     * headerBytes are left as they are.
     */
    public void reset() {
        this.boundary = "";
        this.partList.clear();
        this.rootPart = new ConfigResult(false, this);
    }

    public void decodeFile() throws XmlException {
        this.performAction(1);
    }

    public void decodeBuffer() throws XmlException {
        this.performAction(2);
    }

    public void decodeStream(final InputStream input) throws XmlException {
        // Streams without mark support are rejected with 290 before any field changes.
        if (!input.markSupported()) {
            throw new XmlException(290, "InputStream must have seeking enabled.");
        }
        // The stream is kept after the action ends and is never closed by this class.
        this.inputStream = input;
        this.performAction(6);
    }

    public void saveFile() throws XmlException {
        this.performAction(3);
    }

    public void saveBuffer() throws XmlException {
        this.performAction(4);
    }

    public void saveStream(final OutputStream output) throws XmlException {
        this.outputStream = output;
        this.performAction(7);
    }

    public void clear() throws XmlException {
        this.performAction(5);
    }

    public void setTempFilePath(String newPath) {
        newPath = StringUtil.normalizePath(newPath);
        this.tempFilePath = newPath;
    }

    public void setBoundary(String newBoundary) throws XmlException {
        // A null or empty boundary makes the next header build generate one through
        // ensureBoundary.
        if (newBoundary == null) {
            newBoundary = "";
        }
        this.boundary = newBoundary;
    }

    public String getContentType() {
        return this.rootPart.contentType;
    }

    public void setContentType(final String newValue) throws XmlException {
        // An unchanged value skips the rebuild; otherwise the root headers in parts are rebuilt at
        // once from the new type.
        if (newValue.equals(this.rootPart.contentType)) {
            return;
        }
        this.rootPart.contentType = newValue;
        this.buildPartHeaders(this.rootPart);
    }

    public String getContentTypeParams() {
        return this.rootPart.getNameParameter();
    }

    public void setContentTypeParams(final String newValue) throws XmlException {
        // Same flow as setContentType, but for the parameter text after the type.
        if (newValue.equals(this.rootPart.getNameParameter())) {
            return;
        }
        this.rootPart.nameParameter = newValue;
        this.buildPartHeaders(this.rootPart);
    }

    public byte[] getData() {
        // After a file or buffer decode the root range is decoded from the source into
        // rootPart.data; with a boundary that range is the text before the first boundary, without
        // one it is the whole body. After any other action the stored bytes are returned
        // unchanged, and a failed decode yields an empty array.
        byte[] result = this.rootPart.data;
        if (this.lastAction == 2 || this.lastAction == 1) {
            try {
                this.processPart(this.rootPart, false);
                result = this.rootPart.data;
            }
            catch (XmlException ex) {
                result = ClientBase.EMPTY_BYTES;
            }
        }
        return result;
    }

    public void setData(final byte[] value, final int idx, final int cnt) throws XmlException {
        this.setData(StringUtil.copyRange(value, idx, cnt));
    }

    public void setData(byte[] value) throws XmlException {
        // For file actions these bytes are read as the file path.
        if (value == null) {
            value = ClientBase.EMPTY_BYTES;
        }
        this.rootPart.data = value;
    }

    public void setPartData(final int idx, final byte[] value, final int off, final int cnt) throws XmlException {
        this.setPartContent(idx, StringUtil.copyRange(value, off, cnt));
    }

    public String getHeaders() {
        String value = "";
        // Each header becomes "Name: value\r\n", for example field "Subject" with value "Hi" gives
        // "Subject: Hi\r\n"; an entry with an empty field writes only " value\r\n", a continuation
        // line.
        for (int x = 0; x < this.parts.size(); ++x) {
            if (((MimeHeader)this.parts.elementAt(x)).field.length() > 0) {
                value = value.concat(String.valueOf(String.valueOf(((MimeHeader)this.parts.elementAt(x)).field).concat(":")));
            }
            value = value.concat(String.valueOf(String.valueOf(new StringBuffer(" ").append(((MimeHeader)this.parts.elementAt(x)).value).append("\r\n"))));
        }
        return value;
    }

    public void setHeaders(final String value) {
        // Replaces every root header; an empty string leaves an empty list.
        this.parts.clear();
        final HeaderParser hp = new HeaderParser();
        hp.headerText = value;
        hp.parse();
        for (int x = 0; x < hp.count; ++x) {
            this.parts.add(new MimeHeader(hp.getName(x), hp.getValue(x)));
        }
    }

    public ConfigResult getPart(final int idx) throws XmlException {
        ConfigResult part;
        // An index equal to maxParts selects the root part, so with maxParts 100, getPart(100)
        // lets the part accessors edit the message itself.
        if (idx == this.maxParts) {
            part = this.rootPart;
        }
        else {
            // Any other index must be below the current list size, otherwise 202 is thrown.
            if (idx >= this.partList.size()) {
                throw new XmlException(202, "MIMEPart index was outside the bounds of the array.");
            }
            part = (ConfigResult)this.partList.get(idx);
            // A slot can hold null after truncateParts grows the list with setSize. The slot is
            // filled with a fresh ConfigResult on first access, so reading a property at such an index
            // creates the part.
            if (part == null) {
                this.partList.setElementAt(part = new ConfigResult(), idx);
            }
        }
        return part;
    }

    public String getPartContentId(final int idx) {
        // Content-Id is kept in the disposition field; parseHeaders stores it there and
        // buildPartHeaders writes it back from there.
        return this.getPart(idx).disposition;
    }

    public void setPartContentId(final int idx, final String value) throws XmlException {
        this.getPart(idx).disposition = value;
    }

    public String getPartContentType(final int idx) {
        return this.getPart(idx).contentType;
    }

    public void setPartContentType(final int idx, final String value) throws XmlException {
        this.getPart(idx).contentType = value;
    }

    public String getPartContentTypeParams(final int idx) {
        return this.getPart(idx).getNameParameter();
    }

    public void setPartContentTypeParams(final int idx, final String value) throws XmlException {
        this.getPart(idx).nameParameter = value;
    }

    public String getPartDisposition(final int idx) {
        return this.getPart(idx).dispositionType;
    }

    public void setPartDisposition(final int idx, final String value) throws XmlException {
        this.getPart(idx).dispositionType = value;
    }

    public String getPartDispositionParams(final int idx) {
        return this.getPart(idx).getDispositionParams();
    }

    public void setPartDispositionParams(final int idx, final String value) throws XmlException {
        this.getPart(idx).dispositionParams = value;
    }

    public int getPartEncodingType(final int idx) {
        // 1 means quoted-printable and 2 base64, as the switches in processPart and writePartBody
        // use them; any other value copies bytes unchanged.
        return this.getPart(idx).encodingIndex;
    }

    public void setPartEncodingType(final int idx, final int value) throws XmlException {
        this.getPart(idx).setEncodingIndex(value);
    }

    /**
     * Reopens the source named by lastAction, limits reading to the part's dataStart and
     * dataLength, then decodes by encodingIndex into a temporary file or into memory. For example
     * a part with dataStart 120 and dataLength 40 decodes only bytes 120 to 159 of the source.
     */
    public void processPart(final ConfigResult part, final boolean saveToFile) throws XmlException {
        InputStream input = null;
        try {
            boolean closeInput = true;
            switch (this.lastAction) {
                case 1: {
                    try {
                        // For a file decode sourceData holds the file path, so the file is
                        // reopened for each part read.
                        input = new FileInputStream(StringUtil.bytesToString(this.sourceData));
                        break;
                    }
                    catch (IOException ioError) {
                        throw new XmlException(303, String.valueOf(String.valueOf(new StringBuffer("Could not open file \"").append(StringUtil.bytesToString(this.rootPart.data)).append("\"."))));
                    }
                }
                case 2: {
                    input = new ByteArrayInputStream(this.sourceData);
                    break;
                }
                case 6: {
                    // the caller's stream is left open
                    input = this.inputStream;
                    closeInput = false;
                    break;
                }
            }
            // The range wrapper confines the coder to this part's bytes within the reopened
            // source.
            this.coder.input = new RangeInputStream(input, part.dataStart, part.dataLength, closeInput);
            // Copy buffer used only by the unencoded branch below.
            byte[] data = new byte[20000];
            File temp = null;
            if (saveToFile) {
                try {
                    // The temporary file is created under tempFilePath through the shared event
                    // queue bridge.
                    temp = EventLoopClient.eventQueueBridge.createTempFile(this.tempFilePath);
                    this.coder.output = new FileOutputStream(temp);
                }
                catch (IOException e) {
                    throw new XmlException(306, "Could not create temporary file.");
                }
            }
            else {
                this.coder.output = new ByteArrayOutputStream();
            }
            try {
                switch (part.encodingIndex) {
                    case 1: {
                        this.coder.decodeQuotedPrintable();
                        break;
                    }
                    case 2: {
                        this.coder.decodeBase64();
                        break;
                    }
                    default: {
                        int numRead;
                        while ((numRead = this.coder.input.read(data)) > 0) {
                            this.coder.output.write(data, 0, numRead);
                        }
                        break;
                    }
                }
            }
            catch (IOException ioError) {
                throw new XmlException(304, "Could not write to file.");
            }
            if (saveToFile) {
                // Pointing the part at the temporary file makes later content reads use that file.
                part.setFilePath(temp.getAbsolutePath());
            }
            else {
                // Only reached when saveToFile is false, so output is the in-memory buffer created
                // above.
                part.data = ((ByteArrayOutputStream)this.coder.output).toByteArray();
            }
        }
        finally {
            // The caller's stream from action 6 stays open; the output, including a temporary
            // file, is always closed.
            if (this.coder.input != null && 6 != this.lastAction) {
                try {
                    this.coder.input.close();
                }
                catch (IOException ex2) {}
            }
            if (this.coder.output != null) {
                try {
                    this.coder.output.close();
                }
                catch (IOException ex3) {}
            }
            // Detaching the streams leaves the shared coder ready for the next part.
            this.coder.input = null;
            this.coder.output = null;
        }
    }

    public String getPartFilePath(final int idx) throws XmlException {
        return this.getPart(idx).getFilePath();
    }

    public void setPartFilePath(final int idx, final String value) throws XmlException {
        this.getPart(idx).setFilePath(value);
    }

    public byte[] getPartBytes(final int idx) throws XmlException {
        final ConfigResult part = this.getPart(idx);
        // Copies raw, still encoded bytes at the part's offsets from rootPart.data, which after
        // decodeBuffer holds the parsed message itself.
        return StringUtil.copyRange(this.rootPart.data, (int)part.dataStart, (int)part.dataLength);
    }

    public byte[] getPartContent(final int idx) throws XmlException {
        return this.getPart(idx).getData();
    }

    public void setPartContent(final int idx, final byte[] value) throws XmlException {
        this.getPart(idx).setData(value);
    }

    public String getPartFileName(final int idx) {
        return this.getPart(idx).fileName;
    }

    public void setPartFileName(final int idx, final String value) throws XmlException {
        this.getPart(idx).setFileName(value);
    }

    public String getPartName(final int idx) {
        return this.getPart(idx).name;
    }

    public void setPartName(final int idx, final String value) throws XmlException {
        this.getPart(idx).setPartName(value);
    }

    public String getPartLocation(final int idx) {
        return this.getPart(idx).headers;
    }

    public void setPartLocation(final int idx, final String value) throws XmlException {
        this.getPart(idx).setHeaders(value);
    }

    public int getPartSize(final int idx) {
        return this.getPart(idx).getSize();
    }

    public int getPartCount() {
        // Counts null slots left by truncateParts as parts.
        return this.partList.size();
    }

    public void truncateParts(final int maxIdx) throws XmlException {
        // Accepts 0 up to maxParts - 1; setSize then shrinks the list or grows it with null slots
        // that getPart fills on access.
        if (maxIdx < 0 || maxIdx >= this.maxParts) {
            throw new XmlException(280, "Invalid PartIdx index.");
        }
        this.partList.setSize(maxIdx);
        // With no parts left, the root headers are rebuilt so the default Content-Type becomes
        // text/plain instead of multipart/mixed.
        if (maxIdx == 0 || this.partList.size() == 0) {
            this.buildPartHeaders(this.rootPart);
        }
    }

    /**
     * Finds the next ':' from the cursor, takes the bytes before it as the header name and moves
     * the cursor past the colon. For "Subject: Hi\r\n" the name is "Subject" and the cursor stops
     * at " Hi". Returns false at the end of the block or when no colon remains.
     */
    private boolean hasNextHeader() throws XmlException {
        if (this.parsePosition == this.headerBytes.length) {
            return false;
        }
        final ByteScanner scanner = new ByteScanner(this.headerBytes);
        final int idx = scanner.indexOf((byte)58, this.parsePosition);
        if (idx == -1) {
            return false;
        }
        this.headerName = scanner.slice(this.parsePosition, idx);
        this.parsePosition = idx + 1;
        return true;
    }

    // Reads a header value, joining folded continuation lines with a single space.
    private void readHeader() throws XmlException {
        // Relies on headerBytes ending with CRLF: the loop stops when that CRLF is the last two
        // bytes. For "A: x\r\n y\r\nB: z\r\n" the value is " x y", one leading space or tab of
        // each continuation line is dropped and a single space inserted, and the cursor ends on
        // "B".
        final int total = this.headerBytes.length;
        final XmlWriter writer = new XmlWriter();
        final ByteScanner scanner = new ByteScanner(this.headerBytes);
        int idx;
        while (true) {
            idx = scanner.indexOf(ClientBase.CRLF_BYTES, this.parsePosition);
            writer.append(scanner.slice(this.parsePosition, idx));
            if (idx + 2 == total) {
                break;
            }
            final byte next = this.headerBytes[idx + 2];
            if (next != 32 && next != 9) {
                break;
            }
            this.parsePosition = idx + 2 + 1;
            writer.appendByte(32);
        }
        // Moves past the final CRLF so the cursor sits at the start of the next header name.
        this.parsePosition = idx + 2;
        this.headerValue = ByteScanner.copyOf(writer.toByteArray());
    }

    private static boolean isWhitespace(final char c) {
        return c == ' ' || c == '\t';
    }

    /**
     * Looks for the marker case-sensitively, then in a lowercased copy, so the fallback only works
     * for lowercase markers. After the marker it allows spaces or tabs around '=', then reads
     * either a quoted value or an unquoted value ending at ';', space or tab. For `boundary="abc";
     * x=1` with marker "boundary" the result is abc. Returns null when the marker or '=' is
     * absent; running off the end becomes error 289.
     */
    private static String extractParam(final String source, final String marker) throws XmlException {
        int start = source.indexOf(marker);
        if (start == -1) {
            start = source.toLowerCase().indexOf(marker);
        }
        if (start == -1) {
            return null;
        }
        int pos = start + marker.length();
        // Checks for '=' right after the marker; the loop below also accepts it after whitespace.
        boolean foundEq = source.charAt(pos) == '=';
        if (foundEq) {
            ++pos;
        }
        while (pos < source.length() && isWhitespace(source.charAt(pos))) {
            ++pos;
            if (!foundEq && source.charAt(pos) == '=') {
                foundEq = true;
                ++pos;
            }
        }
        if (!foundEq) {
            return null;
        }
        try {
            if (source.charAt(pos) == '\"') {
                int end = pos;
                // skip quotes escaped with a backslash
                do {
                    // Finds the next double quote; one preceded by a backslash is treated as
                    // escaped and the search continues. The returned text keeps the backslashes.
                    end = source.indexOf(34, end + 1);
                    if (end == -1) {
                        break;
                    }
                } while (source.charAt(end - 1) == '\\');
                if (end == -1) {
                    throw new XmlException(289, "Could not find MIME separator.");
                }
                return source.substring(pos + 1, end);
            }
            else {
                int end = pos;
                while (end < source.length()) {
                    final char ch = source.charAt(end);
                    if (ch == ';' || ch == ' ' || ch == '\t') {
                        return source.substring(pos, end);
                    }
                    // A backslash makes the next character part of the value even if it is a
                    // separator.
                    if (ch == '\\') {
                        ++end;
                    }
                    ++end;
                }
                return source.substring(pos);
            }
        }
        catch (IndexOutOfBoundsException e) {
            throw new XmlException(289, "Could not find MIME separator.");
        }
    }

    /**
     * On the root part only the boundary parameter is read; on other parts only name.
     */
    private void parseTypeParams(final ConfigResult part) throws XmlException {
        final String params = part.getNameParameter();
        if (part == this.rootPart) {
            final String val = extractParam(params, "boundary");
            if (val != null) {
                this.boundary = val;
            }
        }
        else {
            final String val = extractParam(params, "name");
            if (val != null) {
                part.setPartName(val);
            }
        }
    }

    /**
     * Splits the header value at the first ';': the text before it becomes the content type, the
     * trimmed rest becomes the parameter string that parseTypeParams searches.
     */
    private void parseContentType(final ConfigResult part) throws XmlException {
        final ByteScanner scanner = new ByteScanner(this.headerValue);
        final int idx = scanner.indexOf((byte)59);
        if (idx == -1) {
            part.contentType = super.codec.decode(this.headerValue);
            return;
        }
        part.contentType = super.codec.decode(scanner.slice(0, idx));
        part.nameParameter = super.codec.decode(scanner.sliceFrom(idx + 1)).trim();
        this.parseTypeParams(part);
    }

    /**
     * The name parameter sets the part name and the filename parameter sets the file name, each
     * only when present.
     */
    private void parseDispositionParams(final ConfigResult part) throws XmlException {
        final String params = part.getDispositionParams();
        String val = extractParam(params, "name");
        if (val != null) {
            part.setPartName(val);
        }
        val = extractParam(params, "filename");
        if (val != null) {
            part.setFileName(val);
        }
    }

    /**
     * Same split as parseContentType, applied to the disposition type and its parameters.
     */
    private void parseContentDisposition(final ConfigResult part) throws XmlException {
        final ByteScanner scanner = new ByteScanner(this.headerValue);
        final int idx = scanner.indexOf((byte)59);
        if (idx == -1) {
            part.dispositionType = super.codec.decode(this.headerValue);
            return;
        }
        part.dispositionType = super.codec.decode(scanner.slice(0, idx));
        part.dispositionParams = super.codec.decode(scanner.sliceFrom(idx + 1)).trim();
        this.parseDispositionParams(part);
    }

    /**
     * Stores the whole decoded block as the part's header text, then walks each header and applies
     * the ones it recognises, matching names case-insensitively. Unrecognised headers are only
     * reported to the listener.
     */
    public void parseHeaders(final ConfigResult part) throws XmlException {
        this.parsePosition = 0;
        part.setHeaders(super.codec.decode(this.headerBytes));
        while (this.hasNextHeader()) {
            this.readHeader();
            final String name = super.codec.decode(this.headerName);
            final String value = super.codec.decode(this.headerValue);
            if (name.equalsIgnoreCase("MIME-Version")) {
                // On the root part the MIME-Version value must begin with "1.0", otherwise 281 is
                // thrown; on nested parts any value is accepted.
                if (part == this.rootPart && !value.startsWith("1.0")) {
                    throw new XmlException(281, "Unknown MIME type.");
                }
                this.sawMimeVersion = true;
            }
            else if (name.equalsIgnoreCase("Content-Id")) {
                part.disposition = value;
            }
            else if (name.equalsIgnoreCase("Content-Type")) {
                this.parseContentType(part);
            }
            else if (name.equalsIgnoreCase("Content-Disposition")) {
                this.parseContentDisposition(part);
            }
            else if (name.equalsIgnoreCase("Content-Transfer-Encoding")) {
                part.setTransferEncoding(value);
            }
            // The root reports index -1; a part reports partList.size(), the index it takes when
            // parseStream adds it after its headers are parsed.
            if (part == this.rootPart) {
                this.notifyHeader(-1, name, this.headerValue);
            }
            else {
                this.notifyHeader(this.partList.size(), name, this.headerValue);
            }
        }
    }

    /**
     * Reads through a progress wrapper spanning 0 to 100 percent of expectedLength and a reader
     * that splits on blank lines. It parses the root headers, then either collects
     * boundary-separated parts up to maxParts or treats the whole body as one part.
     */
    public void parseStream(final InputStream input, final long expectedLength) throws XmlException {
        final ProgressInputStream pis = new ProgressInputStream(input, expectedLength, 0, 100, this, super.lock);
        final DelimitedReader reader = new DelimitedReader(pis, ClientBase.DOUBLE_CRLF_BYTES);
        // Headers preloaded by runAction from the root header list are used as they are, and the
        // source is then taken to start at the body; only when that list was empty are headers
        // read from the source.
        if (this.headerBytes.length == 0) {
            final XmlWriter writer = new XmlWriter();
            writer.append(reader.readChunk());
            // Appends CRLF so the block ends the way readHeader expects.
            writer.append(ClientBase.CRLF_BYTES);
            this.headerBytes = writer.toByteArray();
        }
        // Refreshes the root header list from the block about to be parsed.
        this.setHeaders(super.codec.decode(this.headerBytes));
        this.sawMimeVersion = false;
        this.parseHeaders(this.rootPart);
        if (!this.sawMimeVersion && this.requireVersionHeader) {
            throw new XmlException(281, "Unknown MIME type.");
        }
        // The body starts at the reader position just past the blank line after the root headers.
        this.rootPart.dataStart = reader.position();
        if (this.boundary.length() != 0) {
            reader.setDelimiter(StringUtil.toBytes(String.valueOf(String.valueOf("--").concat(String.valueOf(String.valueOf(this.boundary))))));
            reader.setCodec(super.codec);
            reader.delimiterFound();
            // The first delimiterFound call skips to just past the first "--boundary"; the text
            // before it is the root range. For boundary "b1", dataStart 50 and position 80,
            // dataLength is 80 - 50 - 4 = 26.
            this.rootPart.dataLength = reader.position() - this.rootPart.dataStart - (this.boundary.length() + 2);
            final String sep = String.valueOf(String.valueOf("--").concat(String.valueOf(String.valueOf(this.boundary))));
            // Each part length subtracts "--" plus the boundary plus 2 more bytes, so for boundary
            // "b1" a part loses 6 bytes: the separator and the two bytes before it.
            final int sepLen = sep.length() + 2;
            // Parts past maxParts are not read; parsing just stops with no error.
            while (this.partList.size() < this.maxParts) {
                reader.setDelimiter(ClientBase.DOUBLE_CRLF_BYTES);
                // Reads from just after the boundary up to the next blank line, which is either
                // the closing "--" or a CRLF followed by the part's headers.
                final byte[] bytes = reader.readChunk();
                // a closing "--" after the boundary ends the message
                if (XmlWriter.startsWith(bytes, StringUtil.toBytes("--"))) {
                    return;
                }
                final ConfigResult part = new ConfigResult(false, this);
                final ByteScanner scanner = new ByteScanner(bytes);
                // The chunk "\r\nContent-Type: text/plain" becomes "Content-Type: text/plain\r\n";
                // a chunk not starting with CRLF gives the part no headers.
                if (XmlWriter.startsWith(bytes, ClientBase.CRLF_BYTES)) {
                    final XmlWriter writer = new XmlWriter();
                    writer.append(scanner.sliceFrom(2));
                    writer.append(ClientBase.CRLF_BYTES);
                    this.headerBytes = writer.toByteArray();
                }
                else {
                    this.headerBytes = ClientBase.EMPTY_BYTES;
                }
                this.parseHeaders(part);
                part.dataStart = reader.position();
                reader.setDelimiter(StringUtil.toBytes(sep));
                // A part whose following boundary never appears makes the whole parse fail with
                // 282.
                if (!reader.delimiterFound()) {
                    throw new XmlException(282, "No MIME-boundary found.");
                }
                part.dataLength = reader.position() - part.dataStart - sepLen;
                this.partList.add(part);
            }
        }
        else {
            // Without a boundary the root range runs from the end of the headers to
            // expectedLength.
            this.rootPart.dataLength = expectedLength - this.rootPart.dataStart;
            // The header block is rebuilt from the root header list as "Name: value\r\n" lines and
            // parsed again to set the root fields.
            this.headerBytes = StringUtil.toBytes(this.getHeaders());
            // The root headers were already reported to the listener above.
            final MimeListener savedListener = this.listener;
            this.listener = null;
            try {
                this.parseHeaders(this.rootPart);
            }
            finally {
                this.listener = savedListener;
            }
            // The root itself becomes part 0, so a single-part message reports one part.
            this.partList.add(this.rootPart);
        }
    }

    /**
     * Derives a boundary from this object's hash code as 4 hex bytes passed through the coder with
     * format 1, then prefixes "boundary"; encode errors are ignored. An existing boundary is kept.
     */
    public void ensureBoundary() {
        if (this.boundary.length() == 0) {
            final byte[] hashBytes = StringUtil.toHexBytes(this.hashCode(), 4);
            this.coder.setDecodedData(hashBytes);
            try {
                this.coder.format = 1;
                this.coder.encode();
            }
            catch (XmlException xmlException) {}
            this.boundary = String.valueOf(String.valueOf(this.boundaryPrefix)).concat(String.valueOf(String.valueOf(StringUtil.bytesToString(this.coder.encodedData))));
        }
    }

    public void writePartHeaders(final int idx) throws XmlException {
        this.buildPartHeaders(this.getPart(idx));
    }

    /**
     * Builds header text for one part from its fields, filling defaults, and stores it in the root
     * header list for the root or in the part's own headers otherwise. For a root with empty
     * parameters and boundary abc, the Content-Type value is
     * "multipart/mixed;\r\n\tboundary=\"abc\"" folded at 70 columns.
     */
    private void buildPartHeaders(final ConfigResult part) throws XmlException {
        final StringBuffer headers = new StringBuffer();
        if (part == this.rootPart) {
            headers.append("MIME-Version: 1.0\r\n");
        }
        final String disp = part.disposition;
        if (disp.length() > 0) {
            headers.append(super.codec.formatHeader("Content-Id: ", disp, 70)).append("\r\n");
        }
        String type = part.contentType;
        if (type.length() == 0) {
            // With no explicit type, the root becomes multipart/mixed only when parts exist; every
            // other case becomes text/plain.
            type = ((part == this.rootPart && this.partList.size() > 0) ? "multipart/mixed" : "text/plain");
        }
        String params = part.getNameParameter();
        // Parts without parameters get a default charset; the root never does.
        if (params.length() == 0 && part != this.rootPart) {
            params = "charset=\"iso-8859-1\"";
        }
        else if (part == this.rootPart && params.indexOf("boundary=\"") >= 0) {
            final int start = params.indexOf("boundary=\"") + "boundary=\"".length();
            this.boundary = params.substring(start, params.indexOf("\"", start));
        }
        // The check is case-sensitive and also matches an unquoted boundary=, in which case
        // nothing is appended and the boundary field is not changed.
        if (part == this.rootPart && params.indexOf("boundary") == -1) {
            this.ensureBoundary();
            if (params.length() > 0) {
                params = String.valueOf(String.valueOf(params)).concat(";\r\n\t");
            }
            params = String.valueOf(String.valueOf(params)).concat(String.valueOf(String.valueOf(new StringBuffer("boundary=\"").append(this.boundary).append("\""))));
        }
        if (this.plainHeaders) {
            // Unfolded form, for example "Content-Type: text/plain; charset=\"iso-8859-1\"".
            headers.append(String.valueOf(String.valueOf(new StringBuffer("Content-Type: ").append(type).append("; ").append(params))));
        }
        else {
            headers.append(super.codec.formatHeader("Content-Type: ", new StringBuffer(String.valueOf(String.valueOf(type))).append(";\r\n\t").append(params).toString(), 70));
        }
        headers.append("\r\n");
        String disp2 = part.dispositionType;
        if (disp2.length() > 0) {
            final String dispParams = part.getDispositionParams();
            if (dispParams.length() > 0) {
                disp2 = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(disp2))).append("; ").append(dispParams)));
            }
            headers.append(super.codec.formatHeader("Content-Disposition: ", disp2, 70));
            headers.append("\r\n");
        }
        final String transEnc = part.transferEncoding;
        if (transEnc.length() > 0) {
            headers.append(String.valueOf(String.valueOf(new StringBuffer("Content-Transfer-Encoding: ").append(transEnc).append("\r\n"))));
        }
        if (part == this.rootPart) {
            // The root headers go into the list that getHeaders serialises for output.
            this.setHeaders(headers.toString());
        }
        else {
            part.setHeaders(headers.toString());
        }
    }

    private void writePart(final OutputStream output, final int idx) throws XmlException {
        this.writePartBody(output, this.getPart(idx));
    }

    /**
     * Takes the body from the part's own stream first, then its file path, then its in-memory
     * data, and encodes it by encodingIndex straight into the given output. Progress for this part
     * covers its share of the overall range, starting at progressOffset.
     */
    private void writePartBody(final OutputStream output, final ConfigResult part) throws XmlException {
        this.coder.output = output;
        try {
            InputStream input;
            if (part.inputStream != null) {
                input = part.inputStream;
            }
            else if (part.getFilePath().length() > 0) {
                try {
                    input = (InputStream)new FileInputStream(part.getFilePath());
                }
                catch (IOException ioError) {
                    throw new XmlException(303, String.valueOf(String.valueOf(new StringBuffer("Could not open file \"").append(part.getFilePath()).append("\"."))));
                }
            }
            else {
                input = (InputStream)new ByteArrayInputStream(part.data);
            }
            final int partSize = part.getSize();
            // share of the overall progress taken by this part
            final int percent = (int)(partSize * 100 / this.totalSize);
            this.coder.input = new ProgressInputStream(input, partSize, this.progressOffset, this.progressOffset + percent, this, super.lock);
            this.progressOffset += percent;
            final byte[] data = new byte[20000];
            try {
                switch (part.encodingIndex) {
                    case 1: {
                        this.coder.encodeQuotedPrintable();
                        break;
                    }
                    case 2: {
                        this.coder.encodeBase64();
                        break;
                    }
                    default: {
                        int numRead;
                        while ((numRead = this.coder.input.read(data)) > 0) {
                            this.coder.output.write(data, 0, numRead);
                        }
                        break;
                    }
                }
            }
            catch (IOException ioError) {
                throw new XmlException(304, "Could not write to file.");
            }
        }
        finally {
            // Closes the part's input, including a stream supplied on the part, but leaves the
            // output open for writeBody.
            if (this.coder.input != null) {
                try {
                    this.coder.input.close();
                }
                catch (IOException ex) {}
            }
            this.coder.input = null;
            this.coder.output = null;
        }
    }

    /**
     * Rebuilds the root headers first so a boundary exists, optionally writes them, then writes
     * each part as CRLF, headers, CRLF, body and separator, and ends with "--\r\n". When no parts
     * exist, only the optional headers are written.
     */
    private void writeBody(final OutputStream output) throws XmlException {
        this.buildPartHeaders(this.rootPart);
        try {
            if (this.includeHeaders) {
                output.write(StringUtil.toBytes(this.getHeaders()));
            }
            if (this.partList.size() > 0) {
                // Separator used after each part body; its leading CRLF ends the previous body.
                final byte[] sep = StringUtil.toBytes(String.valueOf(String.valueOf(new StringBuffer("\r\n--").append(this.boundary))));
                // With useCrLf the first separator also starts with CRLF, which leaves an empty
                // line after the root headers when they are written.
                output.write(this.useCrLf ? sep : StringUtil.toBytes(String.valueOf(String.valueOf("--").concat(String.valueOf(String.valueOf(this.boundary))))));
                this.progressOffset = 0;
                // Starting at 1 keeps the divisor above zero even when every part is empty.
                this.totalSize = 1L;
                for (int x = 0; x < this.partList.size(); ++x) {
                    this.totalSize += this.getPartSize(x);
                }
                for (int x = 0; x < this.partList.size(); ++x) {
                    final ConfigResult part = this.getPart(x);
                    // Parts that already have header text keep it; others get defaults built here.
                    if (part.headers.length() == 0) {
                        this.buildPartHeaders(part);
                    }
                    // Headers built by buildPartHeaders end with CRLF, so the second CRLF forms
                    // the blank line before the body.
                    output.write(ClientBase.CRLF_BYTES);
                    output.write(StringUtil.toBytes(part.headers));
                    output.write(ClientBase.CRLF_BYTES);
                    this.writePart(output, x);
                    output.write(sep);
                }
                // Follows the last separator, completing the closing "--boundary--" line.
                output.write(StringUtil.toBytes("--\r\n"));
            }
        }
        catch (IOException ioError) {
            throw new XmlException(304, "Could not write to file.");
        }
    }

    public boolean isIdle() {
        return this.currentAction == 0;
    }

    public void performAction(final int action) throws XmlException {
        this.runAction(action);
    }

    /**
     * Claims the object under the lock: a second call while an action runs, from another thread or
     * from a listener callback, fails with 284. The finally block closes streams, records
     * lastAction and returns to idle whether or not the action succeeded.
     */
    private void runAction(final int action) throws XmlException {
        InputStream input = null;
        OutputStream output = null;
        synchronized (super.lock) {
            if (this.currentAction != 0) {
                throw new XmlException(284, "Busy performing current action.");
            }
            this.currentAction = action;
        }
        try {
            // 1, 2, 6: parse from file, buffer or stream; 3, 4, 7: write to file, buffer or stream; 5: reset
            switch (action) {
                case 1: {
                    // Root data is saved before reset replaces the root part, then restored so
                    // getData and processPart can reach the source. Headers already in the root
                    // list are encoded, with the codec charset when one is set, and passed to
                    // parseStream.
                    this.sourceData = this.rootPart.data;
                    if (super.codec.getCharset().length() > 0) {
                        this.headerBytes = StringUtil.encodeWithCharset(this.getHeaders(), super.codec.getCharset());
                    }
                    else {
                        this.headerBytes = StringUtil.toBytes(this.getHeaders());
                    }
                    final String filename = StringUtil.bytesToString(this.sourceData);
                    input = (InputStream)new FileInputStream(filename);
                    this.reset();
                    this.rootPart.data = this.sourceData;
                    // The file size sets the progress range and, without a boundary, the root body
                    // length.
                    this.parseStream(input, new File(filename).length());
                    break;
                }
                case 2: {
                    this.sourceData = this.rootPart.data;
                    if (super.codec.getCharset().length() > 0) {
                        this.headerBytes = StringUtil.encodeWithCharset(this.getHeaders(), super.codec.getCharset());
                    }
                    else {
                        this.headerBytes = StringUtil.toBytes(this.getHeaders());
                    }
                    input = (InputStream)new ByteArrayInputStream(this.rootPart.data);
                    this.reset();
                    this.rootPart.data = this.sourceData;
                    this.parseStream(input, this.sourceData.length);
                    break;
                }
                case 3: {
                    // For a file save the root data holds the target path.
                    final String filename = StringUtil.bytesToString(this.rootPart.data);
                    output = (OutputStream)new FileOutputStream(filename);
                    this.writeBody(output);
                    break;
                }
                case 4: {
                    output = new ByteArrayOutputStream();
                    this.writeBody(output);
                    // The written message replaces the root data.
                    this.rootPart.data = ((ByteArrayOutputStream)output).toByteArray();
                    break;
                }
                case 5: {
                    this.reset();
                    break;
                }
                case 6: {
                    this.sourceData = this.rootPart.data;
                    if (super.codec.getCharset().length() > 0) {
                        this.headerBytes = StringUtil.encodeWithCharset(this.getHeaders(), super.codec.getCharset());
                    }
                    else {
                        this.headerBytes = StringUtil.toBytes(this.getHeaders());
                    }
                    input = this.inputStream;
                    this.reset();
                    this.rootPart.data = this.sourceData;
                    // The expected length is whatever available() reports at this point.
                    this.parseStream(input, input.available());
                    break;
                }
                case 7: {
                    // The caller's output stream is closed in the finally block below.
                    output = this.outputStream;
                    this.writeBody(output);
                    break;
                }
            }
        }
        catch (IOException ioError) {
            // Every IOException from the actions above, whether from opening or from writing, is
            // reported as 303.
            throw new XmlException(303, "Could not open file.");
        }
        finally {
            // the caller's input stream (action 6) is left open
            if (input != null && 6 != action) {
                try {
                    input.close();
                }
                catch (IOException ex) {}
            }
            if (output != null) {
                try {
                    output.close();
                }
                catch (IOException ex2) {}
            }
            input = null;
            output = null;
            this.lastAction = action;
            this.currentAction = 0;
        }
    }

    /**
     * Index -1 marks a root header; other values are part indexes.
     */
    public void notifyHeader(final int idx, final String name, final byte[] data) {
        if (this.listener != null) {
            this.listener.fireHeader(idx, name, data);
        }
    }

    /**
     * Percentages are passed on only when a listener was supplied.
     */
    public void notifyProgress(final int pct) {
        if (this.listener != null) {
            this.listener.fireProgress(pct);
        }
    }
}
