package teltetix;

import java.util.EventObject;

/**
 * Reports a disconnect; a statusCode of 0 means the close succeeded.
 */
public class SmppDisconnectedEvent extends EventObject {
	public SmppDisconnectedEvent(Object source) { super(source); }
	/**
	 * A numeric code explaining the close result.
Possible values are:  
  
Value Information
0 Success
	 */
	public int statusCode = 0;
	/**
	 * A short description explaining the result of the close operation.
	 */
	public String description = null;
}
