package TalvoLio;

import java.io.InputStream;

/**
 * Represents an attachment of a message.
 */

public class AttachmentPart extends MimePart implements Cloneable {

	public AttachmentPart() { this("", "", null); }

	/**
	 * The second argument becomes the file path and the first becomes the part name.
	 */
	public AttachmentPart(String fileName, String attachment) {
		// the arguments are passed on in reverse order.
		this(attachment, fileName, null);
	}

	public AttachmentPart(String fileName, InputStream attachment) {
		this("", fileName, attachment);
	}

	/**
	 * The first argument becomes the file path and the second the part name. Empty strings and a
	 * null stream leave those unset.
	 */
	public AttachmentPart(String attachment, String fileName, InputStream inputStream) {
		super();
		if (attachment.length() > 0) {
			normalizeHeaders(attachment);
		}
		if (fileName.length() > 0) {
			setPartName(fileName);
		}
		// The stream is set after the part name so that setStream copies that name into the file
		// name.
		if (inputStream != null) {
			setStream(inputStream);
		}
		// Every part built here has disposition "attachment".
		this.dispositionType = "attachment";
	}

	public String createContentTypeTable() {
		return this.getFilePath();
	}

	public InputStream buildNameParameter() {
		return this.inputStream;
	}

	public void setPartName(String fileName) {
		super.setPartName(fileName);
		/* update file name for attachments as well. */
		if (buildNameParameter() != null) this.setFileName(fileName);
	}

	public void normalizeHeaders(String data) {
		this.setFilePath(data);
	}

	public void setStream(InputStream inputStream) {
		// The file name follows the part name only when a stream is attached.
		if (inputStream != null) this.setFileName(this.partName);
		this.inputStream = inputStream;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
