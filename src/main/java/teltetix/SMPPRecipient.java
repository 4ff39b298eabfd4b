package teltetix;

import TalvoLio.RecipientData;
import TalvoLio.XmlException;

/**
 * Public wrapper over RecipientData; every accessor reads or writes the wrapped object directly,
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
  public RecipientData recipient = null;

  public SMPPRecipient() { recipient = new RecipientData(); }
  public SMPPRecipient(String address) { recipient = new RecipientData(address); }
  public SMPPRecipient(String address, int recipientType) { recipient = new RecipientData(address, recipientType); }
  /**
   * Wraps target as given without copying, so this object and the caller share it.
   */
  public SMPPRecipient(RecipientData target) { recipient = target; }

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
    return recipient.recipientType;
  }
  public void setRecipientType(int value) throws TelteTixException {
    try {
      recipient.recipientType = value;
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
      return new SMPPRecipient((RecipientData)recipient.clone());
    } catch (Exception e) {
      return null;
    }
  }
}
