/*
 * Gives read access to one native Session as a message part's content type, encoding, file name,
 * id, multipart mode, parameters and size, each read straight from a native field.
 */
package teltetix;

import TalvoLio.Session;

public class MessagePart implements Cloneable {
	public Session nativePart;

	public MessagePart() {
		nativePart = new Session();
	};

	public MessagePart(Session caller) {
		nativePart = caller;
	};

	public String getContentEncoding() {
		return nativePart.contentEncoding;
	};

	public String getContentType() {
		return nativePart.contentType;
	};

	public String getFileName() {
		return nativePart.fileName;
	};

	public String getId() {
		return nativePart.id;
	};

	public String getMultipartMode() {
		return nativePart.multipartMode;
	};

	public String getParameters() {
		return nativePart.parameters;
	};

	public int getSize() {
		return nativePart.size;
	};

	/**
	 * Wraps a clone of the native object; any exception from cloning yields null instead.
	 */
	public Object clone() {
		try {
			return new MessagePart((Session) nativePart.clone());
		} catch (Exception e) {
			return null;
		}
	};
};
