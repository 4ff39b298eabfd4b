package teltetix;

import java.util.EventObject;

/**
 * Reports a connection closing as event text, a status code and a description; 0 means success.
 */
public class SmppConnectionStatusEvent extends EventObject {
	public SmppConnectionStatusEvent(Object source) { super(source); }
	/**
	 * A string describing the connection being closed.
	 */
	public String connectionEvent = null;
	/**
	 * A numeric code explaining the close result.
Possible values are:  
  
Value Information
0 Success
	 */
	public int statusCode = 0;
	/**
	 * A short description explaining the result of the connection closing.
	 */
	public String description = null;
}
