package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An 8-byte long field, mostly the store address of a related record. getMaxLength returns the
 * value.
 */
final class LongField extends DataField {
    private long value;

    LongField(String name) {
        super(name);
        value = 0L;
    }

    /**
     * Takes the submitted form value with the field's name. Returns true only if it parsed and
     * differs from the current value.
     */
    boolean appliesTo(HTTPService hs) {
        // A missing form value leaves the field as it is.
        String s = hs.pget(name);
        if (s == null) {
            return false;
        }
        long l;
        try {
            // Surrounding spaces are trimmed, so " 42 " parses as 42.
            l = Long.parseLong(s.trim());
        }
        catch (NumberFormatException nfe) {
            // An unparsable value is logged and the current value kept.
            LogWriter.addEntry(90503, "(LongField) Failed to parse long: " + s);
            return false;
        }
        if (l == value) {
            return false;
        }
        value = l;
        return true;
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
        // 20 characters fit any long, e.g. -9223372036854775808.
        ab.append("\" maxLength=\"20\"></input>");
        ab.append("</td>");
        ab.append("</tr>");
        ab.append('\n');
        return ab.toString();
    }

    TypeField getType() {
        return TypeField.typeLong;
    }

    int getLength(boolean longFlag) {
        // Always 8 bytes, whatever longFlag says.
        return 8;
    }

    void read(RandomAccessFile dsFile) throws IOException {
        value = dsFile.readLong();
    }

    int putBytes(byte[] data, int index) {
        // Writes exactly 8 bytes at index and returns that count.
        NetUtil.copyPadded(NetUtil.longToBytes(value), data, index, 8);
        return 8;
    }

    /**
     * Unlike appliesTo, a parse failure sets the value to 0 rather than keeping it.
     */
    void setValue(String s) {
        try {
            value = Long.parseLong(s.trim());
        }
        catch (NumberFormatException nfe) {
            LogWriter.addEntry(90504, "(LongField) " + name + " FAILED TO CONVERT: " + s);
            value = 0L;
        }
    }

    void setValue(long l) {
        value = l;
    }

    long getMaxLength() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }

    void write(RandomAccessFile dsFile) throws IOException {
        dsFile.writeLong(value);
    }
}
