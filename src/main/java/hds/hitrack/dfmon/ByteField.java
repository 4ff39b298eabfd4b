/*
 * Holds a raw byte value of fixed size for a record field. The value is read from and written to a
 * RandomAccessFile as exactly its length, and copied into larger buffers by putBytes. It is edited
 * through an HTML text input and setValue, and shown as colon-separated hex. The length is set
 * once, at construction.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class ByteField extends DataField {

    private byte[] bytes;

    ByteField(String fName, int size) {
        super(fName);
        // The array length fixed here is used for reading, writing, packing and setValue, and it
        // never changes afterwards.
        bytes = new byte[size];
    }

    String toHtml() {
        StringBuffer rval = new StringBuffer();
        rval.append("<tr>");
        rval.append("<th>");
        rval.append(name);
        rval.append(": ");
        rval.append("</th>");
        rval.append("<td>");
        rval.append("<input type=\"text\" name=\"");
        rval.append(name);
        rval.append("\" value=\"");
        // One character per byte (ISO-8859-1), matching setValue.
        rval.append(new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1));
        rval.append("\" maxLength=\"8\"></input>");
        rval.append("</td>");
        rval.append("</tr>");
        rval.append('\n');
        return rval.toString();
    }

    TypeField getType() { return TypeField.typeWWN; }

    /**
     * pathFormat is ignored; the length is always the byte count given to the constructor.
     */
    int getLength(boolean pathFormat) {
        return bytes.length;
    }

    void read(RandomAccessFile inFile) throws IOException {
        // readFully fills every byte of the field or throws EOFException if the file ends first,
        // so a short record fails instead of leaving old bytes in place.
        inFile.readFully(bytes);
    }

    /**
     * Copies into outBytes starting at pos and returns the number of bytes placed, which the
     * caller can add to pos for the next field. outBytes must hold pos plus the field length, or
     * an ArrayIndexOutOfBoundsException results.
     */
    int putBytes(byte[] outBytes, int pos) {
        int n = 0;
        for (int i = 0; i < bytes.length; i++) {
            outBytes[i+pos] = bytes[i];
            n++;
        }
        return n;
    }

    void setValue(String value) {
        // One byte per character (ISO-8859-1); values longer than the field are truncated and
        // shorter ones are zero-padded.
        byte[] bb = value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        for (int i = 0; i < bytes.length; i++) {
            if (i < bb.length) bytes[i] = bb[i];
            else bytes[i] = 0;
        }
    }

    byte[] copyBytes() {
        byte[] rval = new byte[bytes.length];
        for (int i = 0; i < rval.length; i++) {
            rval[i] = bytes[i];
        }
        return rval;
    }

    long getMaxLength() {
        return bytes.length;
    }

    public String toString() {
        // Three bytes give three two-digit groups and two colons, hence the buffer size of three
        // characters per byte.
        StringBuffer buff = new StringBuffer(bytes.length*3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) buff.append(':');
            buff.append(NetUtil.toHex(bytes[i],2));
        }
        return buff.toString();
    }

    void write(RandomAccessFile outFile) throws IOException {
        outFile.write(bytes);
    }

}
