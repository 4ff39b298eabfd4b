package teltetix;

import java.util.EventObject;

/**
 * Reports a connection result; a statusCode of 0 means success.
 */
public class SmppConnectedEvent extends EventObject {
	public SmppConnectedEvent(Object source) { super(source); }
	/**
	 * A numeric code explaining the connection result.
Possible values are:  
  
Value Information
0 Success
	 */
	public int statusCode = 0;
	/**
	 * A short description explaining the result of the connection attempt.
	 */
	public String description = null;
}
