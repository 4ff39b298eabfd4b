/*
 * Checked exception pairing a message with an integer error code, copied from a wrapped exception
 * or given directly.
 */
package elvovo;

public class ElvoVoException extends java.lang.Exception {

	private int code;

	public ElvoVoException(LorvaNia.Field e) {
		super(e.getMessage());
		this.code = e.code;
	}

	public ElvoVoException(TalvoLio.XmlException e) {
		// Reuses the code-and-message constructor below rather than setting the fields itself.
		this(e.code, e.getMessage());
	}

	public ElvoVoException(int code, String message) {
		super(message);
		this.code = code;
	}

	/**
	* Returns the exception's error code.
	*/
	public int getCode() {
	return code;
	}

}
