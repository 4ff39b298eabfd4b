/*
 * Stores one signed byte as a DataField, with a validity flag set by the setters. The value is
 * read, written and encoded as exactly one byte.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class FieldByte extends DataField
{
  private static final int FIELD_SIZE = 90;

  private byte value;
  private boolean valid;

  FieldByte(String label){
    super(label);
    value = value;
    valid = true;
  }
  /**
   * Emits one table row with a text input named after the label, holding the current value and
   * limited to 8 characters.
   */
  String getHtmlPrefix(){
    StringBuffer ret = new StringBuffer();
    ret.append("<tr>");
    ret.append("<th>");
    ret.append(name);
    ret.append(": ");
    ret.append("</th>");
    ret.append("<td>");
    ret.append("<input type=\"text\" name=\"");
    ret.append(name);
    ret.append("\" value=\"");
    ret.append(value);
    ret.append("\" maxLength=\"");
    ret.append("8");
    ret.append("\"></input>");
    ret.append("</td>");
    ret.append("</tr>");
    ret.append('\n');
    return ret.toString();
  }
  DataField.TypeField getType(){
    return DataField.TypeField.typeByte;
  }

  int getLength(boolean big){
    // The size is one byte whatever the flag says.
    return 1;
  }

  void read(RandomAccessFile reader)throws IOException{
    value = reader.readByte();
  }
  int putBytes(byte [] data, int offset){
    data[offset] = value;
    return 1;
  }
  void setValue(String val){
    try{
      // The parsed int is narrowed to its low 8 bits, so "300" stores 44 and "200" stores -56.
      value = (byte)Integer.parseInt(val);
      valid = true;
    } catch(NumberFormatException nfe){
      LogWriter.addEntry(691, new StringBuffer().append("FieldByte.set(").append(val).append(") Ilegal format").toString());
      // On bad input the old value stays and only the flag changes.
      valid = false;
    }
  }
  void setInt(int val){
    value = (byte)val;
    valid = true;
  }
  void setChar(char val){
    // Only the low 8 bits of the char are kept, so 'A' stores 65.
    value = (byte)val;
    valid = true;
  }
  long getMaxLength(){
    // The byte is sign-extended, so a stored 200 comes back as -56.
    return value;
  }
  public String toString(){
    return String.valueOf(value);
  }
  boolean isValid(){
    return valid;
  }
  public void write(RandomAccessFile writer)throws IOException{
    writer.writeByte(value);
  }
}
