package TalvoLio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// BER encoder and decoder.

public class BerCodec {
	public static final int ERR_ENCODE = 445;
	public static final int ERR_DECODE = 446;
	public static final int ERR_NO_DATA = 447;
	public static final int ERR_UNSUPPORTED_VERSION = 305;

	// BER type codes
	public static final int TAG_BOOLEAN          =  1;
	public static final int TAG_INTEGER          =  2;
	public static final int TAG_BIT_STRING       =  3;
	public static final int TAG_OCTET_STRING     =  4;
	public static final int TAG_NULL             =  5;
	public static final int TAG_OID              =  6;

	public static final int TAG_ENUMERATED       = 10;

	public static final int TAG_SEQUENCE         = 16;
	public static final int TAG_SET              = 17;

	public static final int TAG_PRINTABLE_STRING = 19;

	//decoding fields
	private byte[] data = SharedConstants.EMPTY_BYTES;
	/**
	 * Read position in data. Every read advances it.
	 */
	private int offset = 0;

	/**
	 * savedOffset and elementIndex cache the last seek so that forward seeks do not rescan from
	 * the start.
	 */
	private int savedOffset = 0;
	private int elementIndex = 0;

	/**
	 * Read bound. In a child it can stop before data.length at the end of the parent element's
	 * content.
	 */
	private int dataLength = 0;
	public int tag = 0;
	private int contentLength = 0;

	/**
	 * Set when the last length byte was 0x80 (indefinite form).
	 */
	private boolean indefinite = false;
	private boolean inIndefinite = false;
	private boolean endOfContents = false;

	/**
	 * When nonzero, encoded output is prefixed with this tag and the output's length.
	 */
	public int wrapperTag = 0;

	//encoding fields
	private ByteArrayOutputStream output = null;

	//bi-directional
	private BerCodec parent = null;

	//=== Decoder functions ===

	public BerCodec(byte[] data, int wrapHeader, BerCodec par) { //avoid unnecessary copies.
		// Shares the parent's array. The child's offsets index the same buffer.
		this.data = data;
		this.wrapperTag = wrapHeader;
		this.inIndefinite = par.indefinite;
		this.dataLength = data.length;
		this.parent = par;
	}

	public BerCodec(byte[] data, int wrapHeader) { //avoid unnecessary copies.
		this.data = data;
		this.wrapperTag = wrapHeader;
		this.dataLength = data.length;
	}

	public BerCodec(byte[] data) { //avoid unnecessary copies.
		this.data = data;
		this.dataLength = data.length;
	}

	public void append(byte[] data) {
		// A null argument is treated as an empty array.
		if (null == data) data = new byte[0];
		byte[] originalData = this.data;
		this.dataLength = this.dataLength + data.length;
		this.data = new byte[dataLength];
		System.arraycopy(originalData, 0, this.data, 0, originalData.length);
		System.arraycopy(data, 0, this.data, originalData.length, data.length);
	}

	public boolean atEnd() throws XmlException { return !hasMore(); }
	public boolean hasMore() throws XmlException {
		// Header fields are saved and restored so that peeking leaves the read position unchanged.
		int oldOffset = offset;
		int oldLength = contentLength;
		int oldTag = tag;
		boolean retVal = false;
		try {
			readHeader();
			if (endOfContents) {
				retVal = false;
			} else if (inIndefinite) {
				retVal = true;
			} else {
				// True when the whole content fits in the buffer. For example, offset 2, length 3,
				// data.length 5 gives 4 < 5.
				retVal = offset + contentLength - 1 < data.length;
			}
		} catch (XmlException ex) {
			// Running out of bytes while reading the header means no more elements. Other errors
			// propagate.
			if (ex.code != ERR_NO_DATA) {
				throw ex;
			}
		}
		offset = oldOffset;
		contentLength = oldLength;
		tag = oldTag;
		return retVal;
	}

	public void compact() {
		// Drops consumed bytes. For example, offset 10 and dataLength 30 leave 20 bytes starting
		// at offset 0.
		dataLength -= offset;
		byte[] newData = this.data;
		this.data = new byte[dataLength];
		System.arraycopy(newData, offset, this.data, 0, dataLength);
		savedOffset = 0;
		elementIndex = 0;
		offset = 0;
	}

	public void trimToContent() throws XmlException {
		// The buffer becomes the content of the next element, and the seek cache is reset to
		// match.
		readHeader();
		if (offset + contentLength > data.length) { throw new XmlException(ERR_NO_DATA, "No more data."); }
		byte[] finalData = new byte[contentLength];
		System.arraycopy(data, offset, finalData, 0, contentLength);
		data = finalData;
		dataLength = contentLength;
		savedOffset = 0;
		elementIndex = 0;
		offset = 0;
	} 

	public BerCodec readNextElement() throws XmlException {
		// Returns null at the end. Otherwise returns a decoder over the next element's content,
		// tagged with its tag.
		return hasMore() ? new BerCodec(readBytes(), tag) : null;
	}

	public BerCodec readChild(int idx) throws XmlException {
		return new BerCodec(readBytesAt(idx), this.tag);
	}

	public int readIntAt(int idx) throws XmlException {
		seekElement(idx);
		return readInt();
	}

	//In: DER encoded INTEGER, leading Tag should be at buffer's offset
	//Ret: return (32 bit)int value encoded in data.
	//	offset will be updated s.t. if DER sequence has another int, then next read will be correct.
	public int readInt() throws XmlException {
		readHeader();
		int b = peekByte();
		// A 32-bit value fits at most 5 content bytes, and a 5th byte is allowed only as a leading
		// 00.
		if (contentLength > 5 || (contentLength == 5 && b != 0)) { throw new XmlException(ERR_DECODE, "Error decoding."); }
		return readIntegral(contentLength, b & 0x80);
	}

	//In: index of a DER encoded unsigned INTEGER element
	//Ret: return (32 bit unsigned)int value encoded in data. (split into long as
	//	Java doesn't have native unsigned ints.)
	public long readLongAt(int idx) throws XmlException {
		seekElement(idx);
		readHeader();
		int b = peekByte();
		if (contentLength > 5 || (contentLength == 5 && b != 0)) { throw new XmlException(ERR_DECODE, "Error decoding."); }
		long ret = readIntegral(contentLength, b & 0x80);
		// Masked to unsigned. For example, 00 FF FF FF FF reads as -1 and is returned as
		// 4294967295.
		return ret & 0xFFFFFFFFl;
	}

	private int readIntegral(int length, int sign) throws XmlException {
		// Sign extension. For example, a single byte FE gives 0xFFFFFFFE, which is -2.
		int result = (sign != 0) ? 0xFFFFFFFF : 0; //first read will add to this.
		for (int i = 0; i < length; i++) {
			result = (result << 8) | readByte();
		}
		return result;

	}

	public byte[] readBytesAt(int idx) throws XmlException {
		seekElement(idx);
		return readBytes();
	}

	public void readHeader() throws XmlException {
		tag = readByte();
		// Low five bits all set mean a multi-byte tag number, which is refused with code 305.
		if ((tag & 0x1F) == 0x1F) {
			// tag formats 11111xxxx w/ additional bytes is not supported.
			throw new XmlException(ERR_UNSUPPORTED_VERSION, "Unsupported version.");
		}
		readLength();
	}

	public void readLength() throws XmlException {
		int length = readByte();
		// A tag and length byte that are both 0 (ignoring bit 0x20) mark end-of-contents.
		endOfContents = (((tag & ~0x20) == 0) && ((length & ~0x20) == 0));
		if (endOfContents) { return; }
		if ((length & 0x80) > 0 ) { //long form length, up to 4 length bytes.
			byte size = (byte) (length & ~0x80);
			indefinite = (size == 0);
			if (indefinite) { return; }
			// More than 4 length bytes cannot fit an int. For example, 82 01 00 gives a length of
			// 256.
			if (size > 4) { throw new XmlException(ERR_DECODE, "Error decoding."); } //out of range.
			contentLength = 0;
			for (int i = 0; i < size; i++) {
				contentLength = (contentLength << 8) | readByte();
			}
		} else { //short form tag length. < 128 bytes.
			indefinite = false;
			contentLength = length;
		}
	}

	public int peekByte() throws XmlException {
		if (offset < dataLength) { return (data[offset] & 0xFF); }
		throw new XmlException(ERR_NO_DATA, "No more data.");
	}

	public int readByte() throws XmlException {
		if (offset < dataLength) { return (data[offset++] & 0xFF); }
		throw new XmlException(ERR_NO_DATA, "No more data.");
	}

	public BerCodec enterConstructed() throws XmlException {
		readHeader();
		BerCodec child = new BerCodec(data, tag, this);
		child.offset = offset;
		// For indefinite length the child keeps the full buffer as its bound and stops at the
		// end-of-contents marker instead.
		if (!indefinite) { child.dataLength = offset + contentLength; }
		return child;
	}

	public void seekElement(int idx) throws XmlException {
		// Seeking backwards restarts from element 0. Indexes count from 0.
		if (idx < elementIndex) {
			savedOffset = 0;
			elementIndex = 0;
		}
		offset = savedOffset;
		while (elementIndex < idx) {
			readHeader();
			// Skips header and content of each preceding element; an indefinite one is walked
			// from its header to its end-of-contents marker.
			if (indefinite) { offset -= 2; readBytes(); } else { offset += contentLength; }
			++elementIndex;
		}
		savedOffset = offset;
	}

	public void exitConstructed() throws XmlException {
		// All content must have been consumed before leaving.
		if (!atEnd()) { throw new XmlException(ERR_DECODE, "Error decoding."); }
		// Steps over the two-byte 00 00 end-of-contents marker.
		if (inIndefinite) { offset += 2; } //skip over zeros.
		if (parent != null) {
			// The parent resumes right after this element.
			parent.offset = this.offset;
		}
	}

	public byte[] readBytes() throws XmlException {
		readHeader();
		if (!indefinite) {
			// Content extending past the array raises ERR_NO_DATA and leaves it unread.
			if (offset + contentLength > data.length) { throw new XmlException(ERR_NO_DATA, "No more data."); }
			byte[] result =  new byte[contentLength];
			System.arraycopy(data, offset, result, 0, contentLength);
			offset += contentLength;
			return result;
		} else {
			// constructed string of indefinite length: the partial strings
			// are collected and returned in 1 buffer.
			if ((tag & 0x20) == 0) { throw new XmlException(ERR_DECODE, "Error decoding."); }
			//we want the tag-length though to know if it's indefinite or not.
			offset -= 2; //backup 2 bytes.
			// The two bytes backed up are the tag byte and the 0x80 length byte of the indefinite
			// header, so the child starts at the first partial string.
			BerCodec deferred = this.enterConstructed(); //parse as constructed
			XmlWriter writer = new XmlWriter();
			// Partial strings may themselves be indefinite, and readBytes handles them
			// recursively.
			while (!deferred.atEnd()) { //collect partial strings.
				byte[] part = deferred.readBytes();
				writer.append(part);
			}
			deferred.exitConstructed(); //checks for proper termination, updates parent offset.
			return writer.toByteArray();
		}
	}

	//=== Encoder Functions ===

	public BerCodec() {
		// Encoding mode. The decoding constructors leave output null, so encoder calls on them
		// fail.
		output = new ByteArrayOutputStream();
	}
	public void writeRaw(byte[] data) throws XmlException {
		try {
			output.write(data);
		} catch (IOException e) {
			throw new XmlException(e);
		}
	}

	public void writeOctetString(byte[] s) throws XmlException {
		writeBytesTagged(s, TAG_OCTET_STRING);
	}

	public void writeInteger(int n) throws XmlException {
		writeIntegerTagged(n, TAG_INTEGER);
	}
	public void writeBooleanTagged(boolean b, int tag) throws XmlException {
		int n = b ? -1 : 0x00; //DER style
		writeIntegerTagged(n, tag);
	}
	public void writeBoolean(boolean b) throws XmlException {
		int n = b ? -1 : 0x00; //DER style
		writeIntegerTagged(n, TAG_BOOLEAN);
	}
	public void writeEnumerated(int n) throws XmlException {
		writeEnumeratedTagged(n, TAG_ENUMERATED);
	}

	/**
	 * Universal SEQUENCE and SET tags, with the constructed bit 0x20 already present.
	 */
	public void beginSequence() throws XmlException { wrapperTag = (0x30|0x20); }
	public void beginSet() throws XmlException { wrapperTag = (0x31|0x20); }

	//private fixed length methods
	public void writeIntegerTagged(int n, int tag) throws XmlException {
		// drop leading bytes that only repeat the sign bit, keeping at least one byte.
		int mask = 0xFF800000;
		int size = 4;
		// Drops leading bytes while the top 9 bits are all 0 or all 1. For example, 127 gives 7F,
		// 128 gives 00 80, and -1 gives FF.
		for (; ((n & mask) == 0 || (n & mask) == mask) && size > 1; --size) {
			n <<= 8;
		}
		// Write tag and size.
		try {
			writeTagHeader(output, tag, size);
		} catch (IOException e) {
			throw new XmlException(e);
		}

		// Write data.
		mask = 0xFF << 24;
		for (int i = 0; i < size; i++) {
			output.write((byte)((n & mask) >>> 24));
			n <<= 8;
		}
	}
	public void writeEnumeratedTagged(int n, int tag) throws XmlException {
		// test for overflow and grow if necessary:
		int mask = 0xFF << 24;
		int size = 4;
		// A set top bit gets an extra 00 byte, so the value reads as unsigned. For example, -1
		// gives 00 FF FF FF FF.
		boolean pad = (((n & mask) >>> 24) & 0x80) != 0;
		if (pad) ++size;
		mask = 0xFF800000;
		// Only leading zero bytes are trimmed here. For example, 5 gives 05 and 0x80 gives 00 80.
		for (; (n & mask) == 0 && size > 1; --size) { //always keep at least one byte.
			n <<= 8;
		}
		// Write tag and size.
		try {
			writeTagHeader(output, tag, size);
		} catch (IOException e) {
			throw new XmlException(e);
		}

		// Write data.
		if (pad) {
			output.write((byte) 0);
			--size;
		}
		mask = 0xFF << 24;

		for (int i = 0; i < size; i++) {
			output.write((byte)((n & mask) >>> 24));
			n <<= 8;
		}
	}

	public void writeBytesTagged(byte[] s, int tag) throws XmlException {
		// A null array is refused with code 445.
		if (null == s) { throw new XmlException(ERR_ENCODE, "Error encoding."); }
		try {
			writeTagHeader(output, tag, s.length);
			output.write(s);
		} catch (IOException e) {
			throw new XmlException(e);
		}
	}

	public void writeEmptyTagged(int tag) throws XmlException {
		try {
			writeTagHeader(output, tag, 0);
		} catch (IOException e){
			throw new XmlException(e);
		}
	}

	public void appendEncoded(BerCodec codec) throws XmlException {
		try {
			// A nested encoder's bytes are wrapped in its own tag header when it set one.
			if (codec.wrapperTag != 0) {
				writeTagHeader(output, codec.wrapperTag, codec.output.size());
			}
			output.write(codec.output.toByteArray());
		} catch (IOException e) {
			throw new XmlException(e);
		}
	}

	private static void writeTagHeader(OutputStream stream, int tag, int length) throws IOException {
		stream.write(tag);
		writeLength(stream, length);
	}

	private static void writeLength(OutputStream stream, int length) throws IOException {
		//write "Tag" length field
		if (length < 0x80) {
			// Lengths under 128 take one byte. Longer ones take 0x80|count followed by big-endian
			// bytes, for example 300 gives 82 01 2C.
			stream.write(length); //short form
		} else { //long form.
			int octet;
			byte size = 0;
			for (byte i = 0; i < 4; ++i) {
				octet = length >>> (8*i);
				if (octet != 0) {
					size = (byte) (i + 1);
				}
			}
			stream.write(size | 0x80);
			for (int i = size; i > 0; i--) {
				stream.write((length >>> (8*i - 8) & 0xFF));
			}
		}
	}

	public byte[] toBytes() throws XmlException {
		// output itself is left unchanged, so repeated calls return the same bytes.
		if (wrapperTag != 0) {
			ByteArrayOutputStream wrapperStream = new ByteArrayOutputStream();
			try {
				writeTagHeader(wrapperStream, wrapperTag, output.size());
				wrapperStream.write(output.toByteArray());
				return wrapperStream.toByteArray();
			} catch (IOException e) {
				throw new XmlException(e);
			}

		}
		return output.toByteArray();
	}

}
