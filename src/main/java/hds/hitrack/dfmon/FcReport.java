/*
 * Builds one fixed-length 221-byte record, either filled from a fibre device's fields or completed
 * from a partly read record in a stream. Each field sits at a fixed offset, padded with spaces,
 * and the record ends in CR LF. After construction, the setters overwrite the status bytes and the
 * timestamp in place, and getField slices text back out by offset.
 */
package hds.hitrack.dfmon;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

final class FcReport {

  private static final int maxRecordTimeout = 90000;

  private static final String headerSignature = "HTKA";
  static final int offsetUnused40 = 40;
  static final int offsetField40 = 40;
  static final int offsetField40b = 40;
  static final int offsetField20 = 20;
  static final int offsetField15 = 15;
  static final int offsetField4 = 4;
  static final int offsetField14 = 14;
  static final int offsetStart = 0;
  static final int offsetField4b = 4;
  static final int offsetField10 = 10;
  static final int offsetField16 = 16;
  static final int offsetField23 = 23;
  static final int offsetField63 = 63;
  static final int offsetField103 = 103;
  static final int offsetStatus143 = 143;
  static final int offsetStatus144 = 144;
  static final int offsetTimestamp145 = 145;
  static final int offsetField159 = 159;
  static final int offsetStatus179 = 179;
  static final int offsetField180 = 180;
  static final int offsetField195 = 195;
  static final int offsetField219 = 219;
  /**
   * Equals offsetField219 + 2, so the CR and LF at 219 and 220 are the last two bytes.
   */
  static final int recordLength = 221;

  private byte[] buffer;
  boolean valid;

  // rebuilds a partially read record: the first bytes are given, the rest is read from the stream
  FcReport(byte[] incomplete, FileInputStream reportReplay) {

    byte[] record = new byte[recordLength];

    for (int n = 0; n < incomplete.length; n++)
      record[n] = incomplete[n];

    // The read always fills from index 4 onward, so only the first 4 bytes of 'incomplete'
    // survive; 221 - 4 = 217 bytes must arrive.
    int needMore = record.length - 4;

    try {
      // A single read call returning fewer than 217 bytes, or end of stream (-1), leaves valid
      // false.
      valid = reportReplay.read(record, 4, needMore) == needMore;
    } catch (IOException failed) {
      LogWriter.addEntry(90601, "FCreport READ FAILED: " + failed);
      valid = false;
    }
    buffer = record;
  }

  /**
   * Builds a new record from the device fields.
   * @param device The FibreDevice details.
   */
  FcReport(FibreDevice device) {

    // Only a configured "yes", in any case, hides addresses; with no setting the default "no"
    // shows them.
    boolean hideIPaddresses = "yes".equalsIgnoreCase(Config.getStringValueOrDefault("HideIPaddresses", "no"));

    LocalAddressEntry localAddress = device.getAddress(1);

    buffer = new byte[recordLength];
    // Spaces keep any field left unset blank, such as byte 179 when there is no system data.
    Arrays.fill(buffer, (byte)' ');

    NetUtil.copyStringPadded(headerSignature, buffer, offsetStart, 4);  // always starts "HTKA"
    // The 12 characters fill bytes 4 to 15, ending just before the field at 16.
    NetUtil.copyStringPadded(NetUtil.formatDate(new Date(), NetUtil.shortStamp), buffer, offsetField4b, 12);
    NetUtil.copyStringPadded(device.getField(3), buffer, offsetField16, 7);

    NetUtil.copyStringPadded(device.getField(0), buffer, offsetField23, 40);
    NetUtil.copyStringPadded(device.getField(1), buffer, offsetField63, 40);
    NetUtil.copyStringPadded(device.getField(2), buffer, offsetField159, 20);

    device.getStatusBits();
    SnmpDeviceBase sysGroup;

    if ((sysGroup = device.getSystemData()) != null) {  // device info
      buffer[offsetStatus179] = sysGroup.getCategory();
      NetUtil.copyStringPadded(sysGroup.describeField(-2), buffer, offsetField180, 15);
    }

    if (localAddress != null) {
      if (hideIPaddresses)
        NetUtil.copyStringPadded(Config.getStringValueOrDefault("HiddenIPtext", "hidden"), buffer, offsetField103, 40);
      else
        NetUtil.copyStringPadded(localAddress.getIpName(), buffer, offsetField103, 40);
    }

    // Stays 'F' until setStatusByte or setStatusChar replaces it.
    buffer[offsetStatus143] = 'F';  // assume FAIL

    buffer[offsetField219] = 13;  // CR
    buffer[offsetField219 + 1] = 10;  // LF

    valid = true;
  }  // end of FCREPORT ctor

  String getField(int offset) {

    switch (offset) {
      // The date written at offset 4 is 12 characters long, so getField(4) returns its first 6
      // characters and getField(10) the next 6.
      case offsetField4b :
        return new String(buffer, offsetField4b, 6);
      case offsetField10 :
        return new String(buffer, offsetField10, 6);
      case offsetField16 :
        return new String(buffer, offsetField16, 7);
      case offsetField23 :
        return new String(buffer, offsetField23, 40);
      case offsetField63 :
        return new String(buffer, offsetField63, 40);
      case offsetField159 :
        return new String(buffer, offsetField159, 20);
      default :
        // An unknown offset yields this text rather than an exception, so callers must not treat
        // the result as field data.
        return new StringBuffer("Invalid Field Number: ").append(offset).toString();
    }
  }

  /**
   * Set the Status Byte.
   * @param state byte for State
   */
  void setStatusByte(byte state) {
    buffer[offsetStatus143] = state;
  }

  public void setSecondaryStatus() {
    // Byte 144 is otherwise left as the space written by the device constructor.
    buffer[offsetStatus144] = 'E';
  }

  /**
   * Set the timestamp field.
   * @param newTime Date to be set
   */
  public void setTimestamp(Date newTime) {
    // The 14 characters cover bytes 145 to 158, just before the field at 159.
    NetUtil.copyStringPadded(NetUtil.formatDate(newTime, NetUtil.compactStamp), buffer, offsetTimestamp145, 14);
  }

  /**
   * Set the Status Byte from a character.
   * @param newState character for State
   */
  public void setStatusChar(char newState) {
    // The cast keeps only the low 8 bits of the char.
    buffer[offsetStatus143] = (byte)newState;
  }

}  // end of FCREPORT class
