package TalvoLio;

import java.io.InputStream;

/**
 * Represents an attachment of a message.
 */

public class AttachmentPart extends ConfigResult implements Cloneable {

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
			setFile(attachment);
		}
		if (fileName.length() > 0) {
			setName(fileName);
		}
		// The stream is set after the part name so that setInputStream copies that name into the file
		// name.
		if (inputStream != null) {
			setInputStream(inputStream);
		}
		// Every part built here has disposition "attachment".
		this.dispositionType = "attachment";
	}

	public String getFile() {
		return this.getFilePath();
	}

	public InputStream getInputStream() {
		return this.inputStream;
	}

	public void setName(String fileName) {
		super.setPartName(fileName);
		/* update file name for attachments as well. */
		if (getInputStream() != null) this.setFileName(fileName);
	}

	public void setFile(String data) {
		this.setFilePath(data);
	}

	public void setInputStream(InputStream inputStream) {
		// The file name follows the part name only when a stream is attached.
		if (inputStream != null) this.setFileName(this.name);
		this.inputStream = inputStream;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
