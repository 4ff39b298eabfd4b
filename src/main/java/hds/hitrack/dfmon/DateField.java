package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date field stored as 8-byte milliseconds. Shown in its format (slashDateTime unless set);
 * the epoch shows as "*never*". getMaxLength returns the milliseconds.
 */
final class DateField extends DataField {
    private long value;
    private SimpleDateFormat format;

    /** A field holding the current time. */
    DateField(String name) {
        this(name, System.currentTimeMillis());
    }

    DateField(String name, long millis) {
        super(name);
        value = millis;
    }

    DateField(String name, Date date, SimpleDateFormat format) {
        super(name);
        value = date.getTime();
        this.format = format;
    }

    Date getDate() {
        return new Date(value);
    }

    void setDate(Date d) {
        value = d.getTime();
    }

    void setDateFormat(SimpleDateFormat f) {
        format = f;
    }

    String getHtmlPrefix() {
        StringBuffer ab = new StringBuffer();
        ab.append("<tr>");
        ab.append("<th>");
        ab.append(name);
        ab.append(": ");
        ab.append("</th>");
        ab.append("<td>");
        ab.append(toString());
        ab.append("</td>");
        ab.append("</tr>");
        ab.append('\n');
        return ab.toString();
    }

    TypeField getType() {
        return TypeField.typeDate;
    }

    int getLength(boolean longFlag) {
        return 8;
    }

    void read(RandomAccessFile dsFile) throws IOException {
        value = dsFile.readLong();
    }

    int putBytes(byte[] data, int index) {
        // Always writes and reports 8 bytes, the same width as getLength and the
        // readLong/writeLong layout.
        NetUtil.copyPadded(NetUtil.longToBytes(value), data, index, 8);
        return 8;
    }

    /** Takes a date in the field's format, or a number as it stands (an SNMP time stamp);
        text that does not parse leaves the value. */
    void setValue(String s) {
        try {
            // A string of digits is read as raw milliseconds before the date format is tried, so
            // numeric time stamps never reach the parser.
            value = Long.parseLong(s.trim());
            return;
        }
        catch (NumberFormatException nfe) {
        }
        try {
            SimpleDateFormat f = (format != null) ? format : NetUtil.slashDateTime;
            // The format may be the shared NetUtil.slashDateTime. SimpleDateFormat keeps parse
            // state, so parsing locks on the format object.
            synchronized (f) { value = f.parse(s.trim()).getTime(); }
        }
        catch (ParseException pe) {
            // If parsing fails, the previous value stays in place and only the log records the
            // rejected text.
            LogWriter.addEntry(90505, "(DateField) " + name + " FAILED TO CONVERT: " + s);
        }
    }

    long getMaxLength() {
        return value;
    }

    public String toString() {
        return NetUtil.formatDate(new Date(value), (format != null) ? format : NetUtil.slashDateTime);
    }

    void write(RandomAccessFile dsFile) throws IOException {
        dsFile.writeLong(value);
    }
}
