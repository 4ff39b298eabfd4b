package teltetix;

import TalvoLio.Recipient;
import TalvoLio.XmlException;

/**
 * Wraps a shared Recipient. Setters write native fields directly, with no validation here.
 */
public class MessageRecipient implements Cloneable {
	public Recipient nativeRecipient;

	/**
	 * Recipient type codes stored in recipientType.
	 */
	public static final int rtTo = 0;
	public static final int rtCc = 1;
	public static final int rtBCc = 2;

	public MessageRecipient() {
		nativeRecipient = new Recipient();
	};

	public MessageRecipient(java.lang.String connectString) {
		nativeRecipient = new Recipient(connectString);
	};

	public MessageRecipient(String name, int recipientType) {
		// recipientType is meant to be one of the rt constants above.
		nativeRecipient = new Recipient(name, recipientType);
	};

	public MessageRecipient(Recipient caller) {
		// Shares the native object and does not copy it.
		nativeRecipient = caller;
	};

	public String getAddress() {
		return nativeRecipient.address;
	};

	public void setAddress(String address) throws TelteTixException {
		try {
			this.nativeRecipient.address = address;
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public String getName() {
		return nativeRecipient.name;
	};

	public void setName(String name) throws TelteTixException {
		try {
			this.nativeRecipient.name = name;
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public String getOptions() {
		return nativeRecipient.options;
	};

	public void setOptions(String options) throws TelteTixException {
		try {
			this.nativeRecipient.options = options;
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public int getRecipientType() {
		return nativeRecipient.recipientType;
	};

	public void setRecipientType(int recipientType) throws TelteTixException {
		try {
			// Stored as given. Values outside 0 to 2 are not rejected by this method.
			this.nativeRecipient.recipientType = recipientType;
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public Object clone() {
		try {
			// Returns null if cloning fails, so list inserts can hold nulls.
			return new MessageRecipient((Recipient) nativeRecipient.clone());
		} catch (Exception e) {
			return null;
		}
	};
};
