/*
 * Exposes one native recipient record as an address, display name, options string and recipient
 * type. Every setter writes a native field and turns an XmlException into a TelteTixException. The
 * native class shares this class's simple name, so it is written fully qualified here.
 */
package teltetix;

import TalvoLio.XmlException;

public class MessageRecipient implements Cloneable {
	public TalvoLio.MessageRecipient nativeRecipient;

	/**
	 * Codes for the recipient type, as used by the two-argument constructor and by
	 * setRecipientType.
	 */
	public static final int rtTo = 0;
	public static final int rtCc = 1;
	public static final int rtBCc = 2;

	public MessageRecipient() {
		nativeRecipient = new TalvoLio.MessageRecipient();
	};

	public MessageRecipient(java.lang.String connectString) {
		nativeRecipient = new TalvoLio.MessageRecipient(connectString);
	};

	public MessageRecipient(String name, int recipientType) {
		nativeRecipient = new TalvoLio.MessageRecipient(name, recipientType);
	};

	/**
	 * Keeps the given native object itself, so edits through this wrapper reach it directly.
	 */
	public MessageRecipient(TalvoLio.MessageRecipient caller) {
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
		return nativeRecipient.type;
	};

	/**
	 * The int is stored as given; nothing here limits it to rtTo, rtCc or rtBCc.
	 */
	public void setRecipientType(int recipientType) throws TelteTixException {
		try {
			this.nativeRecipient.type = recipientType;
		} catch (XmlException e) {
			throw new TelteTixException(e);
		}
	};

	public Object clone() {
		try {
			return new MessageRecipient((TalvoLio.MessageRecipient) nativeRecipient.clone());
		} catch (Exception e) {
			return null;
		}
	};
};
