/*
 * Holds a password entered through an HTML form and stores it in scrambled form. write stores a
 * T/F flag, a fresh random seed and twice the field length in bytes. Each character is split into
 * a low and a high byte; each byte is offset by its position and passed through a fixed 256-entry
 * substitution table, and the resulting byte array is shuffled with swaps drawn from the seed.
 * read takes the three parts in the same order, replays the swaps from the stored seed in reverse,
 * and then inverts the table and the offsets.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 * Wraps a password input, stored obfuscated.
 */
final class PasswordField extends DataField {
    private static final int FIELD_CODE = 44000;

    /**
     * Shown in both boxes when a value exists; getting it back in a post means the password was
     * left unchanged.
     */
    private static final String PASSWORD_MASK = "******";

    /**
     * Built once by initTables; REVERSE_MAP is the inverse permutation of FORWARD_MAP.
     */
    private static short FORWARD_MAP[];	//int mapping 
    private static short REVERSE_MAP[];

    /**
     * Source of the per-write seed; each write uses a new seed, so the same password gives
     * different bytes each time it is written.
     */
    private static Random RANDOM = new Random();

    private String value;
    private int length;
    private boolean hasValue;


    /**
     * @param len maximum allowed length
     */
    PasswordField(String label, int len) {
        super(label);
        length = len;
        value = "";
        hasValue = false;
    }   //constructor


    /**
     * @param http with possible new values
     *             return so that column values can be updated
     */
    boolean appliesTo(HTTPService http) {
        // Returns true only when a new value is accepted; a missing parameter, the current value
        // or the mask leaves the field untouched.
        String value1 = http.pget(name);
        if (value1 == null)
            return false;

        if (value1.equals(value))
            return false;

        if (value1.equals(PASSWORD_MASK))
            return false; //don't change

        // The confirm box is posted under the field name plus _confirm; a missing or different
        // confirm value logs the mismatch and answers with the PasswordsNotMatched form.
        String value2 = http.pget(new StringBuffer().append(name).append("_confirm").toString());
        if (value2 == null || !value2.equals(value1)) {
            LogWriter.addEntry(44201, "Passwords Different !");
            http.responseForm("PasswordsNotMatched");
            return false;
        }   //different

        this.value = value1;
        hasValue = true;
        return true;
    }   //appliesTo

    String getHtmlPrefix() {
        StringBuffer buf = new StringBuffer();
        buf.append("<tr>");

        buf.append("<th>");
        buf.append(name);
        buf.append(": ");
        buf.append("</th>");

        buf.append("<td>");
        // The real value is never written into the page: a set password appears as the mask and an
        // unset one as empty boxes.
        String value2 = (hasValue ? PASSWORD_MASK : "");
        buf.append("<input type=\"password\" name=\"");
        buf.append(name);
        buf.append("\" value=\"");
        buf.append(value2);
        buf.append("\" maxLength=\"");
        buf.append(length);
        buf.append("\"></input>");
        buf.append("<input type=\"password\" name=\"");
        buf.append(name);
        buf.append("_confirm\" value=\"");
        buf.append(value2);
        buf.append("\" maxLength=\"");
        buf.append(length);
        buf.append("\"></input>");
        buf.append("</td>");

        buf.append("</tr>");
        buf.append('\n');

        return buf.toString();
    }   //getHtmlPrefix

    TypeField getType() {
        return TypeField.typePassword;
    }   //getType

    /**
     * Returns the declared length when toDisc is true and length*2+1 otherwise, e.g. 9 for length
     * 4.
     */
    int getLength(boolean toDisc) {
        if (toDisc)
            return length;

        return length * 2 + 1;
    }   //getLength

    void read(RandomAccessFile raf) throws IOException {
        StringBuffer sb = new StringBuffer(length);

        // The layout read here must match write: a 2-byte char flag, an 8-byte seed, then length*2
        // scrambled bytes.
        hasValue = (raf.readChar() == 'T');
        final Random random = new Random(raf.readLong());
        byte bytes[] = new byte[length * 2];
        raf.read(bytes);

        int map[] = new int[length * 2];

        // Regenerates the same swap targets that write drew, since a Random built from the same
        // seed always yields the same sequence.
        for (int i = 0; i < map.length; i++) {
            map[i] = random.nextInt(bytes.length);
        }   //for i


        //undo the shuffle in reverse order
        for (int i = map.length - 1; i >= 0; i--) {
            // Each swap is its own inverse, so applying them last to first restores the original
            // order.
            if (i == map[i])
                continue;

            byte b1 = bytes[i];
            bytes[i] = bytes[map[i]];
            bytes[map[i]] = b1;
        }   //for i

        initTables();

        // Even bytes hold the low half of each character and odd bytes the high half; REVERSE_MAP
        // undoes the table, and subtracting i undoes the position offset.
        for (int i = 0; i < length; i++) {
            short p1 = (short) (REVERSE_MAP[NetUtil.unsignedByte(bytes[i * 2])] - i);
            short p2 = (short) (REVERSE_MAP[NetUtil.unsignedByte(bytes[i * 2 + 1])] - i);
            // Wraps a negative difference back into 0 to 255, e.g. a table result of 2 at position
            // 5 gives -3 and then 253.
            if (p1 < 0) p1 += 256;
            if (p2 < 0) p2 += 256;
            sb.append((char) (p2 * 256 + p1));
        }   //for i

        // trim drops the NUL padding added by write, and also any leading or trailing spaces in
        // the password.
        value = sb.toString().trim();
    }   //read


    int putBytes(byte bytes[], int address) {
        return 0;
    }   //putBytes


    void setValue(String val) {
        value = val;
        hasValue = true;
    }   //setValue


    /**
     * A password has no numeric value, so this logs the attempt and returns -1.
     */
    long getMaxLength() {
        LogWriter.addEntry(44502,
                new StringBuffer().append("FieldString.toNumber() FAILED: ").append(name).toString());
        return -1L;
    }   //toNumber


    /**
     * return the wrapped value
     */
    public String toString() {
        return value;
    }   //toString


    /**
     * builds the byte substitution table and its inverse
     */
    private void initTables() {
        // The tables are built once per run and shared by all instances.
        if (FORWARD_MAP != null && REVERSE_MAP != null)
            return; //okay

        FORWARD_MAP = new short[256];
        REVERSE_MAP = new short[256];

        for (int i = 0; i < 256; i++)
            FORWARD_MAP[i] = (short) i;

        // A fixed seed makes the table identical in every run, which read needs in order to invert
        // bytes written in an earlier run.
        Random rand = new Random(7039L);

        for (int i = 0; i < FORWARD_MAP.length; i++) {
            final int i2 = rand.nextInt(FORWARD_MAP.length);
            if (i == i2)
                continue;

            short b = FORWARD_MAP[i2];
            FORWARD_MAP[i2] = FORWARD_MAP[i];
            FORWARD_MAP[i] = b;
        }   //for i

        // Inverts the permutation: if FORWARD_MAP[10] is 200, then REVERSE_MAP[200] is 10.
        for (int i = 0; i < 256; i++)
            REVERSE_MAP[FORWARD_MAP[i]] = (short) i;
    }   //initTables

    private void dump(String mess, byte bytes[]) {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(mess);
        sb.append(": ");
        for (int i = 0; i < bytes.length; i++) {
            sb.append(i);
            sb.append('[');
            sb.append(bytes[i]);
            sb.append("] ");
        }   //for i
        LogWriter.addEntry(44403, sb.toString());
    }   //dump


    /**
     * truncate to a byte, sign properly
     */
    private byte toSignedByte(short value) {
        // Brings a value in 0 to 255 into Java's signed byte range, e.g. 200 becomes -56 and 100
        // stays 100.
        short value2 = (short) (value % 256);
        if (value2 < 128)
            return (byte) value2;
        return (byte) (value2 - 256);
    }   //toSignedByte

    void write(RandomAccessFile raf) throws IOException {
        //first with a prefix
        raf.writeChar(hasValue ? 'T' : 'F');

        // A new seed is drawn on every write and stored ahead of the bytes, so read can recreate
        // the shuffle.
        final long seed = RANDOM.nextLong();
        raf.writeLong(seed);
        StringBuffer sb = new StringBuffer(value);
        // Pads with NUL characters or cuts the value so it is exactly length characters, which
        // fills every byte of the array.
        sb.setLength(length);

        initTables();
        byte bytes[] = new byte[length * 2];

        for (int i = 0; i < sb.length(); i++) {
            short v1 = (short) (sb.charAt(i) >> 8);
            short v2 = (short) (sb.charAt(i) & 0xff);

            // Example: 'A' (0x41) at position 1 puts FORWARD_MAP[0x42] in byte 2 and
            // FORWARD_MAP[1] (high byte 0 plus 1) in byte 3; read maps these back to 0x42 and 1
            // and subtracts 1 from each.
            bytes[i * 2] = toSignedByte(FORWARD_MAP[(v2 + i) % 256]);
            bytes[i * 2 + 1] = toSignedByte(FORWARD_MAP[(v1 + i) % 256]);
        }   //for i

        // Each position is swapped with a seeded random one; read must draw exactly bytes.length
        // numbers from the same seed to undo this.
        final Random random = new Random(seed);
        for (int i = 0; i < bytes.length; i++) {
            final int i2 = random.nextInt(bytes.length);
            if (i == i2)
                continue;

            byte b = bytes[i2];
            bytes[i2] = bytes[i];
            bytes[i] = b;
        }   //for i

        raf.write(bytes);
    }   //write

}   //PasswordField

//>>>>>  PasswordField.java
