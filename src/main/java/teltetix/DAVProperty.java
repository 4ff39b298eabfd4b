package teltetix;

import TalvoLio.DavProperty;
import TalvoLio.XmlException;

/** <p>This type represents information about a property of a resource.</p> */
public class DAVProperty implements Cloneable {
    /* Underlying property data. */
    public DavProperty property = null;

    /**
     * <p>The operation to perform on the property.</p>
     */
    public static final int opNone = 0;

    /**
     * <p>The operation to perform on the property.</p>
     */
    public static final int opSet = 1;

    /**
     * <p>The operation to perform on the property.</p>
     */
    public static final int opDelete = 2;

    /**
     * Creates an empty entry, so the getters have a backing object to read from.
     */
    public DAVProperty() {
        property = new DavProperty();
    }

    /**
     * Starts the entry with the given property name set.
     */
    public DAVProperty(String name) {
        property = new DavProperty(name);
    }

    /**
     * Shares the given entry, so changes made through this wrapper are visible to every other
     * holder of that entry.
     */
    public DAVProperty(DavProperty e) {
        property = e;
    }

    /** <p>The name and prefix of the attribute for the property (optional).</p> */
    public String getAttr() {
        return property.xmlType;
    }

    /**
     * <p>The name and prefix of the attribute for the property (optional).</p>
     * @param attr The name and prefix of the attribute for the property (optional).
     * @throws TelteTixException
     */
    public void setAttr(String attr) throws TelteTixException {
        try {
            // Writes straight into the shared entry. No validation happens at this layer.
            property.xmlType = attr;
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>The name of the property to get/set.</p> */
    public String getName() {
        return property.name;
    }

    /**
     * <p>The name of the property to get/set.</p>
     * @param name The name of the property to get/set.
     * @throws TelteTixException
     */
    public void setName(String name) throws TelteTixException {
        try {
            property.name = name;
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>Namespace URI for the property.</p> */
    public String getNamespaceURI() {
        return property.namespace;
    }

    /**
     * <p>Namespace URI for the property.</p>
     * @param namespaceURI Namespace URI for the property.
     * @throws TelteTixException
     */
    public void setNamespaceURI(String namespaceURI) throws TelteTixException {
        try {
            property.namespace = namespaceURI;
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>The operation to perform on the property.</p> */
    public int getOperation() {
        return property.depth;
    }

    /**
     * <p>The operation to perform on the property.</p>
     * @param operation The operation to perform on the property.
     * @throws TelteTixException
     */
    public void setOperation(int operation) throws TelteTixException {
        try {
            // Any int is stored. Only opNone, opSet and opDelete are defined above.
            property.depth = operation;
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** <p>The status of the property.</p> */
    public String getStatus() {
        return property.language;
    }

    /** <p>The value of the property.</p> */
    public String getValue() {
        return property.value;
    }

    /**
     * <p>The value of the property.</p>
     * @param value The value of the property.
     * @throws TelteTixException
     */
    public void setValue(String value) throws TelteTixException {
        try {
            property.value = value;
        } catch (XmlException e) {
            throw new TelteTixException(e);
        }
    }

    /** Clones this object. */
    public Object clone() {
        try {
            // Deep-copies the entry so the clone can be edited independently.
            DAVProperty clone = new DAVProperty((DavProperty) property.clone());
            return clone;
        }
        catch (Exception e) {
            // Any failure during cloning gives null.
            return null;
        }
    }
}
