/*
 * Holds one int field of a stored record: read and written as four bytes, filled from text or form
 * input, and shown as an HTML text input. An offset, set separately, is added only when the value
 * is shown by toString or returned by getMaxLength; it is neither stored nor placed in the form.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class IntField extends DataField {
    private static final int LOG_CODE_BASE = 90000;
    private int value;
    private int offset;
    private boolean valid;

    IntField(String name) {
        super(name);
        value = 0;
        offset = 0;
        valid = true;
    }

    IntField(String name, int value) {
        super(name);
        this.value = value;
        offset = 0;
        valid = true;
    }

    boolean appliesTo(HTTPService hs) {
        boolean changed;

        // A missing form parameter leaves the value alone, and a non-numeric one is logged and
        // also leaves it alone. The method returns true only when a parsed value differs from the
        // current one.
        String s = hs.pget(name);
        if (s == null) {
            changed = false;
        }
        else {
            int i;
            try {
                i = Integer.parseInt(s);
            }
            catch (NumberFormatException nfe) {
                changed = false;
                LogWriter.addEntry(90501, "(FieldInt) Failed to parse int: " + s);
                return changed;
            }
            if (i == value) {
                changed = false;
            }
            else {
                value = i;
                changed = true;
            }
        }
        return changed;
    }

    String getHtmlPrefix() {
        StringBuffer ab = new StringBuffer();
        ab.append("<tr>");
        ab.append("<th>");
        ab.append(name);
        ab.append(": ");
        ab.append("</th>");

        ab.append("<td>");
        ab.append("<input type=\"text\" name=\"");
        ab.append(name);
        ab.append("\" value=\"");
        ab.append(value);
        // The form shows the raw value without the offset and limits input to 8 characters.
        ab.append("\" maxLength=\"8\"></input>");
        ab.append("</td>");

        ab.append("</tr>");
        ab.append('\n');
        return ab.toString();
    }

    TypeField getType() {
        return TypeField.typeInt;
    }

    int getLength(boolean longFlag) {
        // Always four bytes, whatever longFlag is, matching readInt, writeInt and putBytes.
        return 4;
    }

    void read(RandomAccessFile dsFile) throws IOException {
        value = dsFile.readInt();
    }

    int putBytes(byte[] data, int index) {
        NetUtil.copyPadded(NetUtil.intToBytes(value), data, index, 4);
        // Returns the number of bytes used so the caller can advance its index.
        return 4;
    }

    void setValue(String s) {
        try {
            value = Integer.parseInt(s);
            valid = true;
        }
        catch (NumberFormatException nfe) {
            LogWriter.addEntry(90502, "(FieldInt) " + name + " FAILED TO CONVERT: " + s);
            // Bad text sets the value to 0 and marks the field invalid instead of keeping the old
            // value.
            value = 0;
            valid = false;
        }
    }

    void setValue(int i) {
        value = i;
        valid = true;
    }

    void setOffset(int i) {
        offset = i;
    }

    Integer getValueObject() {
        return new Integer(value);
    }

    long getMaxLength() {
        // Example: value 5 with offset 1 gives 6; the int sum is widened to long only after the
        // addition.
        return value + offset;
    }

    public String toString() {
        String result;
        // Integer.MIN_VALUE shows as "unknown", and this test comes before the offset is added.
        if (value == Integer.MIN_VALUE) {
            result = "unknown";
        }
        else {
            result = String.valueOf(value + offset);
        }
        return result;
    }

    void write(RandomAccessFile dsFile) throws IOException {
        dsFile.writeInt(value);
    }
}
