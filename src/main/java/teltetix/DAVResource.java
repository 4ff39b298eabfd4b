package teltetix;

import TalvoLio.SixFieldRecord;

/** <p>This type represents information about a resource.</p> */
public class DAVResource implements Cloneable {
    /* Underlying resource data. */
    public SixFieldRecord resource = null;

    /**
     * Starts with an empty entry so all the getters can read from it.
     */
    public DAVResource() {
        resource = new SixFieldRecord();
    }

    /**
     * Shares the given entry without copying it.
     */
    public DAVResource(SixFieldRecord e) {
        resource = e;
    }

    /** <p>The Content-Language property for the resource.</p> */
    public String getContentLanguage() {
        return resource.third;
    }

    /** <p>The Content-Length property of the resource.</p> */
    public String getContentLength() {
        return resource.fourth;
    }

    /** <p>The Content-Type property of the resource.</p> */
    public String getContentType() {
        return resource.fifth;
    }

    /** <p>The Display Name property of the resource.</p> */
    public String getDisplayName() {
        return resource.second;
    }

    /** <p>The Last Modified property of the resource.</p> */
    public String getLastModified() {
        return resource.sixth;
    }

    /** <p>The URI of the resource.</p> */
    public String getResourceURI() {
        return resource.first;
    }

    /** Clones this object. */
    public Object clone() {
        try {
            // Deep-copies the entry so the clone is independent of this object.
            DAVResource clone = new DAVResource((SixFieldRecord) resource.clone());
            return clone;
        }
        catch (Exception e) {
            // Any failure during cloning gives null.
            return null;
        }
    }
}
