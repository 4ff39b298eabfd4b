package teltetix;

import TalvoLio.MessageRecipient;
import TalvoLio.XmlException;

/**
 * Public wrapper over MessageRecipient; every accessor reads or writes the wrapped object directly,
 * so changes show in the wrapped data.
 */
public class SMPPRecipient implements Cloneable {

  // Public constants.
  // Possible values for recipientType.
/** The recipient is normal. */
  public static final int smppRecipientTypeNormal = 0;
/** The recipient is a list. */
  public static final int smppRecipientTypeList = 1;

  // The wrapped recipient data.
  public MessageRecipient recipient = null;

  public SMPPRecipient() { recipient = new MessageRecipient(); }
  public SMPPRecipient(String address) { recipient = new MessageRecipient(address); }
  public SMPPRecipient(String address, int recipientType) { recipient = new MessageRecipient(address, recipientType); }
  /**
   * Wraps target as given without copying, so this object and the caller share it.
   */
  public SMPPRecipient(MessageRecipient target) { recipient = target; }

  public String getAddress() {
    return recipient.address;
  }
  /**
   * Any XmlException is rethrown as TelteTixException, so callers handle a single exception type.
   */
  public void setAddress(String value) throws TelteTixException {
    try {
      recipient.address = value;
    } catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  public int getRecipientType() {
    return recipient.type;
  }
  public void setRecipientType(int value) throws TelteTixException {
    try {
      recipient.type = value;
    } catch (XmlException e) {
      throw new TelteTixException(e);
    }
  }

  /**
   * Deep-copies the wrapped data so the clone shares no state; returns null instead of throwing if
   * the copy fails.
   */
  public Object clone() {
    try {
      return new SMPPRecipient((MessageRecipient)recipient.clone());
    } catch (Exception e) {
      return null;
    }
  }
}
