package teltetix;

import TalvoLio.Attribute;
import TalvoLio.XmlException;

/**
 * This class represents an HTTP cookie.
 */
public class HTTPCookie implements Cloneable {
    /**
     * Cookie data lives in a general attribute record whose field names differ from the cookie
     * terms used here.
     */
    public Attribute cookie = null;

    /**
     * Creates a new HTTPCookie object.
     * 
     */
    public HTTPCookie() {
        // Create the inner bit
        cookie = new Attribute();
    }

    /**
     * The domain of the site this cookie will be sent to.
     * 
     */
    public String getDomain() {
        // The domain is kept in the record's namespace field.
        return cookie.namespace;
    }

    /**
     * The date at which the cookie expires.
     * 
     */
    public String getExpiration() {
        // The expiration is kept in the record's type field, as text.
        return cookie.type;
    }

    /**
     * The name of the cookie.
     * 
     */
    public String getName() {
        return cookie.name;
    }
    /**
     * The name of the cookie.
     * 
     */
    public void setName(String name) throws TelteTixException {
        try {
            cookie.name = name;
        } catch (XmlException ex) {
            throw new teltetix.TelteTixException(ex);
        }
    }

    /**
     * The path for which the cookie is valid.
     * 
     */
    public String getPath() {
        // The path is kept in the record's comment field.
        return cookie.comment;
    }

    /**
     * Whether the cookie will be sent only over a secure connection.
     * 
     */
    public boolean getSecure() {
        // The secure flag is kept in the record's critical field.
        return cookie.critical;
    }

    /**
     * The value of the cookie.
     * 
     */
    public String getValue() {
        return cookie.value;
    }
    /**
     * The value of the cookie.
     * 
     */
    public void setValue(String value) throws TelteTixException {
        try {
            cookie.value = value;
        } catch (XmlException ex) {
            throw new teltetix.TelteTixException(ex);
        }
    }

    /**
     * Util constructor for creating sane values.
     */
    public HTTPCookie(String domain, String name) {
        // Only the domain and the name are set; the other fields keep the record's defaults.
        cookie = new Attribute(name, "", "", domain, "", false);
    }

    /**
     * Util Constructor.
     * 
     * @param cookie Backing object
     */
    public HTTPCookie(Attribute cookie) {
        super();
        // The record is kept as passed, not copied, so it is shared with the caller.
        this.cookie = cookie;
    }

    public Object clone() {
        try {
            // Returns a wrapper over a copy of the record, or null if copying fails.
            return new HTTPCookie((Attribute)cookie.clone());
        } catch (Exception ex) {
            return null;
        }
    }
}

;
