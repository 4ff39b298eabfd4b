package teltetix;

import java.util.EventObject;

/**
 * Reports the final state of a sent message; messageState values run from 1 to 8, and 0 means it
 * is unset.
 */
public class SmppMessageStatusEvent extends EventObject {
	public SmppMessageStatusEvent(Object source) { super(source); }
	/**
	 * The identification number assigned to the SMS Message by the SMSC.
	 */
	public String messageId = null;
	/**
	 * The final state of the SMS Message.  
Possible values include:  
  
Value Description  
1 Enroute  
2 Delivered  
3 Expired  
4 Deleted  
5 Undeliverable  
6 Accepted  
7 Unknown  
8 Rejected
	 */
	public int messageState = 0;
	/**
	 * The error value of the last message attempt.
If nonzero, this field is SMSC-dependent.
If this field reports a permanent or temporary rejection
(&lt;i&gt;MessageState&lt;/i&gt; = &lt;i&gt;mssRejected&lt;/i&gt;), refer to the List of SMPP Protocol-Specific Response
Values for possible values.

If the error is a result of the SMSC's inability to deliver
the message this may be set to a value specified in the GSM Specification
(GSM 03.40 / 23.040 specification document 9.2.3.15)
	 */
	public int messageError = 0;
	/**
	 * The date of the final state of the SMS Message.
	 */
	public String finalDate = null;
}
