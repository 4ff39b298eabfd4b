package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** define a short integer field value for a data object
*/
final class ShortField extends DataField
{
    /**
     * This limit is above the short range, so it cannot bound a stored value.
     */
    private static final int MAX_VALUE_LIMIT = 90000;

    private short value = 0;
    private short previousValue = 0;

    /** whether a previous value has been recorded */
    boolean hasPrevious = false;
	/** whether we have history tracking enabled */
    boolean hasHistory;
    private boolean valid;

    /** create a short-integer field with no data.
     * @param name the name used in displaying this field
     */
    ShortField(String name)
    {
        super(name);
        hasHistory = false;
        valid = true;
    }

    /** create a short-integer field with history tracking option.
     * @param name the name used in displaying this field
     * @param flag whether we are to track previous-value history
     */
    ShortField(String name, boolean flag)
    {
        super(name);
        hasHistory = flag;
        valid = true;
    }

    /** compare current value to previous value(s)
     * @return TRUE if current value is greater than previous value.
     */
    boolean isFlagged()
    {
        if (!hasHistory)
        {
            return false;
        }

        //do a compare
        boolean flag = hasPrevious ? value > previousValue : false;

        // save for next round
        previousValue = value;

        hasPrevious = true;
        return flag;
    }

    /** return the HTML data-entry line for use in modifying this field.
     * @return a data-entry prompt string
     */
    String getHtmlPrefix()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<tr>");
        buffer.append("<th>");
        buffer.append(name);
        buffer.append(": ");
        buffer.append("</th>");
        buffer.append("<td>");
        buffer.append("<input type=\"");
        buffer.append("text");
        buffer.append("\" name=\"");
        buffer.append(name);
        buffer.append("\" value=\"");
        buffer.append(value);
        buffer.append("\" maxLength=\"");
        buffer.append("8");
        buffer.append("\"></input>");
        buffer.append("</td>");
        buffer.append("</tr>");
        buffer.append('\n');

        return buffer.toString();
    }

    /** return the current value.
     * @return the current value
     */
    short getValue()
    {
        return value;
    }

    /** return the previous value */
    short getPreviousValue()
    {
        return previousValue;
    }

    /**
    * return the TYPE of the subfield.
    * @return TYPE identification field
    */
    TypeField getType()
    {
        return TypeField.typeShort;
    }

    /**
    * gets the length of storable data
    * @param flag when false, room for the previous value is included if history is tracked
    *
    */
    int getLength(boolean flag)
    {
        // With flag false and history on, the length is 4 bytes (current plus previous); otherwise
        // 2, the only size putBytes ever writes.
        return hasHistory && !flag ? 4 : 2;
    }

    /**
    * input the next segment of data from the Random Access File
    * @param file object with which to perform the read of the values
    * @exception IOException if the file I/O error occurs (<code>throws</code> is declared)
    */
    void read(RandomAccessFile file) throws IOException
    {
        value = file.readShort();

        if (hasHistory)
        {
            // read and write must agree on hasHistory; if they differ, every field after this one
            // is read out of step.
            previousValue = file.readShort();
        }
    }

    /** stores the current value into the given buffer.
    * @param buffer byte array to be filled
    * @param position index of starting position in the byte array
    * @return number of bytes stored
    */
    int putBytes(byte[] buffer, int position)
    {
        byte[] bytes = NetUtil.shortToBytes(value);
        NetUtil.copyPadded(bytes, buffer, position, 2);

        return 2;
    }

    /** sets the current value.
     * @param text String value used in setting the current value
     */
    void setValue(String text)
    {
        try
        {
            // Parsed values are cast to short and wrap without error, e.g. "40000" becomes -25536.
            // Text that does not parse stores 0 and marks the field invalid.
            value = (short)Integer.parseInt(text);
            valid = true;
        }
        catch (NumberFormatException exception)
        {
            value = 0;
            valid = false;
        }
    }

    /** sets the current value.
     * @param data short-int value used in setting the current value
     */
    void setValue(short data)
    {
        value = data;
        valid = true;
    }

    /** sets the current value.
     * @param data short-int value used in setting the current value
     */
    void updateValue(short data)
    {
        value = data;
        valid = true;
    }

    /**
     * set the previous-value to a new starting point
     * @param data previous value to be set
     */
    void setPreviousValue(short data)
    {
        previousValue = data;
    }

    /**
    * return the current value as a long.
    * @return the current value
    */
    long getMaxLength() { return value; }

    /**
    * provides a <code>String</code> representation of this field
    * @return a string representation of our field value
    */
    public String toString()
    {
        return String.valueOf(value);
    }

    /**
    * write data for the field to the current Random Access File pointer.
	* @param file object against which to write the short value
    * @exception IOException if the file write fails (<i>throws</i> is declared)
    */
    void write(RandomAccessFile file) throws IOException
    {
        file.writeShort(value);

        // add historical data
        if (hasHistory)
        {
            file.writeShort(previousValue);
        }
    }
}
