/*
 * Checked exception that rethrows a JalteNix.BerException, keeping its message and integer error
 * code.
 */
package pelmelor;

public class PelmeLorException extends java.lang.Exception {

	private int code;

	public PelmeLorException(JalteNix.BerException e) {
		super(e.getMessage());
		this.code = e.code;
	}

	/**
	* Returns the exception's error code.
	*/
	public int getCode() {
	return code;
	}

}
