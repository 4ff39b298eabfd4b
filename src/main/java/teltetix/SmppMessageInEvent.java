package teltetix;

import java.util.EventObject;

/**
 * Carries one incoming message; null times mean immediate delivery or the default expiry.
 */
public class SmppMessageInEvent extends EventObject {
	public SmppMessageInEvent(Object source) { super(source); }
	/**
	 * The address of the sender of the message.
	 */
	public String sourceAddress = null;
	/**
	 * The date and time to activate a delayed delivery.
If this value is null, the message should be delivered immediately.
	 */
	public String scheduleDeliveryTime = null;
	/**
	 * The date and time when an undelivered message should be deleted.
If this field is set to null, the message should be deleted upon expiration.
	 */
	public String validityPeriod = null;
	/**
	 * The message text.
	 */
	public String message = null;
}
