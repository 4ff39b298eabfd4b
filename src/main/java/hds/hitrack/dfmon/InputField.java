/*
 * Holds one text configuration value limited to maxLength characters. The value can be updated
 * from the HTTP request parameter with the field's name, shown as an HTML edit row or a read-only
 * row, and packed into a byte buffer. It is also stored in a RandomAccessFile as a fixed-width
 * record of maxLength chars, each written with writeChar.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 Represents a general configuration input field.
**/
final class InputField extends DataField {
    private String value;
    private int maxLength;

    InputField(String aName, int aMaxLength) {
	super(aName);
	maxLength= aMaxLength;
	value= "";
    }

    /**
      Returns true if the value has changed.
    **/
    boolean appliesTo(HTTPService service) {
	// A null result means the parameter is absent. An identical value also returns false, so only
	// a real edit is reported.
	String newValue= service.pget(name);
	if (newValue == null) {
	    return false;
	} else if (newValue.equals(value)) {
	    return false;
	} else {
	    value= newValue;
	    return true;
	}
    }

    String getHtmlPrefix() {
	StringBuffer buf= new StringBuffer();
	buf.append("<tr>");
	buf.append("<th>");
	buf.append(name);
	buf.append(": ");
	buf.append("</th>");
	buf.append("<td>");
	buf.append("<input type=\"text\" name=\"");
	buf.append(name);
	buf.append("\" value=\"");
	buf.append(HTTPService.encode(value));
	buf.append("\" maxLength=\"");
	buf.append(maxLength);
	buf.append("\"></input>");
	buf.append("</td>");
	buf.append("</tr>");
	buf.append('\n');
	return buf.toString();
    }

    String toDisplayRow() {
	StringBuffer buf= new StringBuffer();
	buf.append("<tr>");
	buf.append("<th>");
	buf.append(name);
	buf.append(": ");
	buf.append("</th>");
	buf.append("<td>");
	buf.append(HTTPService.encode(value));
	buf.append("</td>");
	buf.append("</tr>");
	buf.append('\n');
	return buf.toString();
    }

    TypeField getType() {
	return TypeField.typeString;
    }

    int getLength(boolean asBytes) {
	if (asBytes) {
	    return maxLength;
	} else {
	    return maxLength * 2; // java.lang.String uses 2 bytes per char
	}
    }

    void read(RandomAccessFile raf) throws IOException {
	StringBuffer buf= new StringBuffer(maxLength);
	for (int ix= 0; ix < maxLength; ix++) {
	    buf.append(raf.readChar());
	}
	value= buf.toString().trim();
    }

    int putBytes(byte[] buffer, int offset) {
	NetUtil.copyStringPadded(value, buffer, offset, maxLength);
	return maxLength;
    }

    void setValue(String newValue) {
	// A null argument throws NullPointerException.
	value= newValue.trim();
    }

    long getMaxLength() {
	return maxLength;
    }

    public String toString() {
	return value;
    }

    void write(RandomAccessFile raf) throws IOException {
	StringBuffer buf= new StringBuffer(maxLength);
	buf.append(value);
	buf.setLength(maxLength);
	for (int ix= 0; ix < maxLength; ix++) {
	    raf.writeChar(buf.charAt(ix));
	}
    }
}
