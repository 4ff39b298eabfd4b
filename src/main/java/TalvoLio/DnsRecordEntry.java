package TalvoLio;

import java.util.Vector;

/**
 * One resource record of a DNS reply, held by teltetix.DNSRecord. The decoded fields of the record
 * are kept as parallel name/value lists; fieldIndex selects the one getFieldName/getFieldValue read.
 */
public class DnsRecordEntry implements Cloneable {

  public String domain = "";
  public int recordType = 0;
  public int ttl = 0;
  public byte[] recordData = new byte[0];
  public int fieldIndex = 0;
  public Vector fieldNames = new Vector();
  public Vector fieldValues = new Vector();

  public int getFieldCount() {
    return fieldNames.size();
  }

  public void setFieldIndex(int index) throws XmlException {
    // The index must fall within the current field lists, from 0 to count minus 1.
    if (index < 0 || index >= getFieldCount()) throw new XmlException(202, "Invalid array index.");
    fieldIndex = index;
  }

  public String getFieldName() {
    // A fieldIndex at or past the end, for example after the lists shrink, gives "" instead of
    // throwing.
    return fieldIndex < getFieldCount() ? (String) fieldNames.elementAt(fieldIndex) : "";
  }

  public byte[] getFieldValue() {
    return fieldIndex < getFieldCount() ? (byte[]) fieldValues.elementAt(fieldIndex) : new byte[0];
  }

  /** The record type as text, e.g. 15 gives "MX"; unknown types give their number. */
  public String getRecordTypeName() {
    // The position in this array is the type number; for example 15 gives "MX". Type 0 is excluded
    // by the check below.
    String[] names = {"", "A", "NS", "MD", "MF", "CNAME", "SOA", "MB", "MG", "MR", "NULL", "WKS", "PTR",
        "HINFO", "MINFO", "MX", "TXT", "RP", "AFSDB", "X25", "ISDN", "RT"};
    if (recordType > 0 && recordType < names.length) return names[recordType];
    if (recordType == 28) return "AAAA";
    if (recordType == 33) return "SRV";
    if (recordType == 35) return "NAPTR";
    return String.valueOf(recordType);
  }

  public Object clone() throws CloneNotSupportedException {
    DnsRecordEntry e = (DnsRecordEntry) super.clone();
    // The lists are copied so the clone can change them independently. The byte arrays, including
    // recordData, stay shared.
    e.fieldNames = (Vector) fieldNames.clone();
    e.fieldValues = (Vector) fieldValues.clone();
    return e;
  }
}
