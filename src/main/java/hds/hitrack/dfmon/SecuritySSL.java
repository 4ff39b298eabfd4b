/*
 * Holds one named certificate setting for secure transfers as six fields: name, store, store
 * password, type, subject and certificate password. It is built either from a name or by reading
 * the fields from a file in index order. writeTo writes them back in that same order. The other
 * methods serve the Field interface for forms, labels and web updates.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecuritySSL implements Field
{
 private static final int logCodeBase = 90000;
 static final int FIELD_SECURITY_NAME = 0;
 static final int FIELD_STORE = 1;
 static final int FIELD_STORE_PASSWORD = 2;
 static final int FIELD_TYPES = 3;
 static final int FIELD_SUBJECT = 4;
 static final int FIELD_CERT_PASSWORD = 5;
 static final int FIELD_COUNT = 6;
 static String[] typeNames = { "SST User", "SST Machine", "SST PFX File", "SST PFX Blob" };
 private DataField[] fields;
 
 SecuritySSL(String securityName) {
  createFields();
  fields[0].setValue(securityName);
 }
 
 /**
  * Reads the fields in index order. The certificate password in slot 5 is read only when
  * SecurityStore.secondChar is at least '1'; otherwise it keeps the value createFields gave it.
  * writeTo has no such check and writes all six.
  */
 SecuritySSL(RandomAccessFile raf) throws IOException {
  createFields();
  for (int i = 0; i < 6; i++) {
   if (fields[i] != null && (i != 5 || SecurityStore.secondChar >= '1'))
    fields[i].read(raf);
  }
 }
 
 private void createFields() {
  fields = new DataField[6];
  fields[0] = new InputField("Security Name", 40);
  fields[1] = new InputField("Certificate Store", 80);
  fields[2] = new PasswordField("Store Password", 40);
  fields[3] = new EnumField("Types", typeNames);
  fields[4] = new InputField("Certificate Subject", 40);
  fields[5] = new PasswordField("Certificate Password", 40);
 }
 
 static String getHelpText() {
  return "<p>Secure FTP.<br>Specify an example of this group in the Security ID. field when adding an FTP Data Transfer (Call-Home) Agent<br>If a SOCKS type firewall is used, then see SOCKS</p><p>This may also be used to specify a certificate for HTTPs.</p>";
 }
 
 /**
  * The table puts the certificate password straight after the store password, before types and
  * subject, so display order differs from slot order.
  */
 public String toHtml() {
  StringBuffer buff = new StringBuffer();
  buff.append("<p>The <strong>Security Name</strong> is used to display this object in all");
  buff.append(" selection lists.");
  buff.append("<br>The remaining parameters select the certificate, and its password");
  buff.append(", to allow secure communication with the destination.</p>");
  buff.append("<p><table border>");
  buff.append(fields[0].getHtmlPrefix());
  buff.append(fields[1].getHtmlPrefix());
  buff.append(fields[2].getHtmlPrefix());
  buff.append(fields[5].getHtmlPrefix());
  buff.append(fields[3].getHtmlPrefix());
  buff.append(fields[4].getHtmlPrefix());
  buff.append("</table></p>\n");
  return buff.toString();
 }
 
 /**
  * Returns the field's value text, not its name; indices outside 0..5 give an "Invalid Field
  * Select" message.
  */
 public String getLabel(int i) {
  if (i < 0 || i >= 6)
   return new StringBuffer().append("Invalid Field Select: ").append(i)
    .toString();
  return fields[i].toString();
 }
 
 public String[] getFieldNames() {
  String[] names = new String[6];
  for (int i = 0; i < names.length; i++)
   names[i] = fields[i].getName();
  return names;
 }
 
 /**
  * Returns the field's maximum length, or -1 for indices outside 0..5.
  */
 public long getLongValue(int i) {
  if (i < 0 || i >= 6) {
   new StringBuffer().append("Invalid Field Select: ").append(i).toString();
   return -1L;
  }
  return fields[i].getMaxLength();
 }
 
 /**
  * Calls appliesTo on every non-null field without stopping at the first true, and reports whether
  * any returned true.
  */
 public boolean updateFrom(HTTPService http) {
  boolean changed = false;
  for (int i = 0; i < 6; i++) {
   if (fields[i] != null && fields[i].appliesTo(http))
    changed = true;
  }
  return changed;
 }
 
 /**
  * Slots 0 to 5 take a string value; any other index is logged and ignored.
  */
 void setField(int index, String str) {
  switch (index) {
  
   case 0:
  case 1:
   case 2:
   case 3:
   case 4:
   case 5:
    fields[index].setValue(str);
    break;
  
  default:
   LogWriter.addEntry(90501, new StringBuffer().append("SecuritySSL.store(").append(index).append("=").append(str).append(") invalid").toString());
  }
 }
 
 /**
  * Only slot 3 is accepted here; other indices are logged and ignored.
  */
 void setIntField(int index, int value) {
  switch (index) {
  
   case 3:
   ((IntField)fields[index]).setValue(value);
   break;
   
   default:
   LogWriter.addEntry(90502, new StringBuffer().append("SecuritySSL.store(").append(index).append("=").append(value).append(") invalid").toString());
  }
 }

 /**
  * Writes every field to raf.
  */
 public void writeTo(RandomAccessFile raf) throws IOException {
  for (int i = 0; i < 6; i++) {
   if (fields[i] != null)
    fields[i].write(raf);
  }
 }

 /**
  * The interface's setter only logs; values are set through setField.
  */
 public void setValue(int index, String value) {
  LogWriter.addEntry(600, "(SecuritySSL) storeField Not Supported");
 }
 
 public String toString() {
  return new StringBuffer().append("SecuritySSL: ").append(fields[0].toString()).toString();
 }

 /**
  * Fixed type number reported to Field users.
  */
 public int getFieldType() {
  return 7;
 }
}
