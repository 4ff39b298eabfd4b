package teltetix;

import TalvoLio.DnsRecordEntry;
import TalvoLio.XmlException;

/** <p>This type represents DNS records.</p> */
public class DNSRecord implements Cloneable {
    /* Underlying record data. */
    public DnsRecordEntry record = null;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtAddress = 1;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtNS = 2;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtMD = 3;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtMF = 4;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtCName = 5;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtSOA = 6;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtMailBox = 7;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtMailGroup = 8;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtMR = 9;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtNULL = 10;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtWKS = 11;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtPointer = 12;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtHostInfo = 13;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtMailInfo = 14;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtMX = 15;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtText = 16;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtRP = 17;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtAFSDB = 18;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtX25 = 19;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtISDN = 20;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtRT = 21;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtAAAA = 28;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtSRV = 33;

    /**
     * <p>The type of the resource record.</p>
     */
    public static final int rtNAPTR = 35;

    /**
     * Starts with an empty entry.
     */
    public DNSRecord() {
        record = new DnsRecordEntry();
    }

    /**
     * Shares the given entry without copying it.
     */
    public DNSRecord(DnsRecordEntry e) {
        record = e;
    }

    /**
     * <p>Represents the domain name in the reply.</p>
     */
    public String getDomain() {
        return record.domain;
    }

    /** <p>The number of fields available.</p> */
    public int getFieldCount() {
        // The field count, name and value are computed by the entry, not read from stored fields.
        return record.getFieldCount();
    }

    /** <p>The index of the field to access.</p> */
    public int getFieldIndex() {
        return record.fieldIndex;
    }

    /**
     * <p>The index of the field to access.</p>
     * @param FieldIndex The index of the field to access.
     * @throws TelteTixException
     */
    public void setFieldIndex(int FieldIndex) throws TelteTixException {
        try {
            // The index is checked by the entry, which may reject it with XmlException. That
            // exception is rethrown as TelteTixException.
            record.setFieldIndex(FieldIndex);
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>The name of the field with the selected index.</p> */
    public String getFieldName() {
        // The result depends on the current fieldIndex, so call setFieldIndex first.
        return record.getFieldName();
    }

    /** <p>The value of the field with the selected index.</p> */
    public byte[] getFieldValue() {
        // Like getFieldName, this reads the field selected by fieldIndex.
        return record.getFieldValue();
    }

    /** <p>Contains the data of the record (raw format).</p> */
    public byte[] getRecordData() {
        // Returns the entry's own array, not a copy.
        return record.recordData;
    }

    /** <p>The type of the resource record.</p> */
    public int getRecordType() {
        // The value can be matched against the rt constants above.
        return record.recordType;
    }

    /** <p>The type of the resource record in a text format.</p> */
    public String getRecordTypeName() {
        return record.getRecordTypeName();
    }

    /** <p>The number of seconds to cache the DNS information.</p> */
    public int getTTL() {
        return record.ttl;
    }

    /** Clones this object. */
    public Object clone() {
        try {
            // Deep-copies the entry so the clone is independent of this object.
            DNSRecord clone = new DNSRecord((DnsRecordEntry) record.clone());
            return clone;
        }
        catch (Exception e) {
            // Any failure during cloning gives null.
            return null;
        }
    }
}
