package teltetix;

import TalvoLio.MimeHeader;
import TalvoLio.XmlException;

/**
 * This class represents a message header.
 */
public class Header implements Cloneable {
    /**
     * The wrapped header; the field name and the value are read and written on it directly.
     */
    public MimeHeader header = null;

    /**
     * Creates a new Header object.
     * 
     */
    public Header() {
        // Create the inner bit
        header = new MimeHeader();
    }

    /**
     * The field name of the header.
     * 
     */
    public String getField() {
        return header.field;
    }
    /**
     * The field name of the header.
     * 
     */
    public void setField(String field) throws TelteTixException {
        try {
            header.field = field;
        } catch (XmlException ex) {
            throw new teltetix.TelteTixException(ex);
        }
    }

    /**
     * The value of the header.
     * 
     */
    public String getValue() {
        return header.value;
    }
    /**
     * The value of the header.
     * 
     */
    public void setValue(String value) throws TelteTixException {
        try {
            header.value = value;
        } catch (XmlException ex) {
            throw new teltetix.TelteTixException(ex);
        }
    }

    /**
     * Util constructor for creating sane values.
     */
    public Header(String field, String value) {
        // Builds a fresh header holding the given field name and value.
        header = new MimeHeader(field, value);
    }

    /**
     * Util Constructor.
     * 
     * @param header Backing object
     */
    public Header(MimeHeader header) {
        super();
        // The header is kept as passed, not copied, so it is shared with the caller.
        this.header = header;
    }

    public Object clone() {
        try {
            // Returns a wrapper over a copy of the header, or null if copying fails.
            return new Header((MimeHeader)header.clone());
        } catch (Exception ex) {
            return null;
        }
    }
}

;
