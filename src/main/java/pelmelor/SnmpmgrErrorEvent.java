/*
 * Carries the code and description that Snmpmgr.fireError passes to the listener's error method.
 */
package pelmelor;

/**
* Information about an error.
*/
public class SnmpmgrErrorEvent extends java.util.EventObject {

	public int errorCode = 0;
	public String description = null;

	public SnmpmgrErrorEvent(Object source) {
	super(source);
	}

}
