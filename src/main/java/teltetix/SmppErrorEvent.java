package teltetix;

import java.util.EventObject;

/**
 * Carries an error code and its description.
 */
public class SmppErrorEvent extends EventObject {
	public SmppErrorEvent(Object source) { super(source); }
	/**
	 * The error code as an integer.
	 */
	public int errorCode = 0;
	/**
	 * A description of the error.
	 */
	public String description = null;
}
