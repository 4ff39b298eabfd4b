/*
 * Exposes one native ConfigResult as a MIME part: its headers, content type and disposition, file
 * name, decoded data or file, encoding and streams. Getters read native fields or getters, and
 * setters either write fields directly or go through native setters. Each setter wraps an
 * XmlException in a TelteTixException. The wrapper keeps the native object it is given, so
 * MIMEPartList and this class work on the same instance, and clone is the way to get a separate
 * native copy.
 */
package teltetix;

import TalvoLio.ConfigResult;
import TalvoLio.XmlException;

import java.io.InputStream;
import java.io.OutputStream;

public class MIMEPart implements Cloneable {
	public ConfigResult nativePart;

	/**
	 * Codes stored by setEncoding and returned by getEncoding.
	 */
	public static final int pe7Bit = 0;
	public static final int peQuotedPrintable = 1;
	public static final int peBase64 = 2;
	public static final int pe8Bit = 3;
	public static final int peBinary = 4;

	public MIMEPart() {
		nativePart = new ConfigResult();
	};

	public MIMEPart(java.lang.String connectString) {
		nativePart = new ConfigResult(connectString);
	};

	/**
	 * Copies the array before handing it on, so later edits to the caller's buffer do not reach
	 * the part; null passes through as null.
	 */
	public MIMEPart(byte[] connectString) {
		nativePart = new ConfigResult(
				(connectString != null) ? (byte[]) connectString.clone()
						: null);
	};

	public MIMEPart(InputStream connectString) {
		nativePart = new ConfigResult(connectString);
	};

	public MIMEPart(ConfigResult caller) {
		nativePart = caller;
	};

	public String getContentDisposition() {
		return nativePart.dispositionType;
	};

	public void setContentDisposition(String contentDisposition)
			throws TelteTixException {
		try {
			this.nativePart.dispositionType = contentDisposition;
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public String getContentDispositionAttr() {
		return nativePart.getDispositionParams();
	};

	/**
	 * Writes the dispositionParams field directly, while the getter reads it back through
	 * getDispositionParams().
	 */
	public void setContentDispositionAttr(String contentDispositionAttr)
			throws TelteTixException {
		try {
			this.nativePart.dispositionParams = contentDispositionAttr;
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	/**
	 * The content id is kept in the native disposition field, which is separate from
	 * dispositionType.
	 */
	public String getContentId() {
		return nativePart.disposition;
	};

	public void setContentId(String contentId) throws TelteTixException {
		try {
			this.nativePart.disposition = contentId;
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public String getContentType() {
		return nativePart.contentType;
	};

	public void setContentType(String contentType) throws TelteTixException {
		try {
			this.nativePart.contentType = contentType;
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public String getContentTypeAttr() {
		return nativePart.getNameParameter();
	};

	/**
	 * Writes nameParameter directly, while the getter reads it back through getNameParameter().
	 */
	public void setContentTypeAttr(String contentTypeAttr)
			throws TelteTixException {
		try {
			this.nativePart.nameParameter = contentTypeAttr;
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public String getDecodedFile() {
		return nativePart.getFilePath();
	};

	public void setDecodedFile(String decodedFile) throws TelteTixException {
		try {
			this.nativePart.setFilePath(decodedFile);
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public byte[] getDecodedString() {
		return nativePart.getData();
	};

	/**
	 * Stores a copy of the array, or null when given null.
	 */
	public void setDecodedString(byte[] decodedString) throws TelteTixException {
		try {
			this.nativePart
					.setData((decodedString != null) ? (byte[]) decodedString
							.clone()
							: null);
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	/**
	 * For index 2 and length 3, the slice holds bytes 2, 3 and 4. If index plus length runs past
	 * the end of the array, copyOfRange pads the copy with zero bytes, and a negative length
	 * throws IllegalArgumentException.
	 */
	public void setDecodedString(byte[] decodedString, int index, int length)
			throws TelteTixException {
		try {
			// Only the slice is passed on; a bad index or length throws from the copy.
			this.nativePart.setData(java.util.Arrays.copyOfRange(decodedString, index, index + length));
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	/**
	 * Encodes with the platform default charset; a null string throws NullPointerException.
	 */
	public void setDecodedString(String decodedString) throws TelteTixException {
		try {
			this.nativePart.setData(decodedString.getBytes());
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public int getEncoding() {
		return nativePart.encodingIndex;
	};

	public void setEncoding(int encoding) throws TelteTixException {
		try {
			this.nativePart.setEncodingIndex(encoding);
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public String getFilename() {
		return nativePart.fileName;
	};

	public void setFilename(String filename) throws TelteTixException {
		try {
			this.nativePart.setFileName(filename);
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public String getHeaders() {
		return nativePart.headers;
	};

	public void setHeaders(String headers) throws TelteTixException {
		try {
			this.nativePart.setHeaders(headers);
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public String getName() {
		return nativePart.name;
	};

	/**
	 * Goes through the native setPartName, while getName reads the name field directly.
	 */
	public void setName(String name) throws TelteTixException {
		try {
			this.nativePart.setPartName(name);
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public InputStream getPartInputStream() {
		return nativePart.inputStream;
	};

	/**
	 * Stores the caller's stream object itself, not a copy.
	 */
	public void setPartInputStream(InputStream partInputStream)
			throws TelteTixException {
		try {
			this.nativePart.inputStream = partInputStream;
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public OutputStream getPartOutputStream() {
		return nativePart.outputStream;
	};

	public void setPartOutputStream(
			OutputStream partOutputStream) throws TelteTixException {
		try {
			this.nativePart.outputStream = partOutputStream;
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public int getSize() {
		return nativePart.getSize();
	};

	/**
	 * Wraps a clone of the native part; any exception from cloning gives null instead.
	 */
	public Object clone() {
		try {
			return new MIMEPart((ConfigResult) nativePart.clone());
		} catch (Exception e) {
			return null;
		}
	};
};
