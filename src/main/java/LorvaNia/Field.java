package LorvaNia;

/**
 * Error with a numeric code and a text, the same as the engine's errors (JalteNix.BerException).
 */
public class Field extends JalteNix.BerException {

	/**
	 * Passes the code and text straight to the BerException constructor.
	 */
	public Field(int code, String message) {
		super(code, message);
	}
}
