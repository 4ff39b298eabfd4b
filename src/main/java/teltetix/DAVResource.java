package teltetix;

import TalvoLio.LocalEntryBase;

/** <p>This type represents information about a resource.</p> */
public class DAVResource implements Cloneable {
    /* Underlying resource data. */
    public LocalEntryBase resource = null;

    /**
     * Starts with an empty entry so all the getters can read from it.
     */
    public DAVResource() {
        resource = new LocalEntryBase();
    }

    /**
     * Shares the given entry without copying it.
     */
    public DAVResource(LocalEntryBase e) {
        resource = e;
    }

    /** <p>The Content-Language property for the resource.</p> */
    public String getContentLanguage() {
        return resource.contentLanguage;
    }

    /** <p>The Content-Length property of the resource.</p> */
    public String getContentLength() {
        return resource.contentLength;
    }

    /** <p>The Content-Type property of the resource.</p> */
    public String getContentType() {
        return resource.contentType;
    }

    /** <p>The Display Name property of the resource.</p> */
    public String getDisplayName() {
        return resource.displayName;
    }

    /** <p>The Last Modified property of the resource.</p> */
    public String getLastModified() {
        return resource.lastModified;
    }

    /** <p>The URI of the resource.</p> */
    public String getResourceURI() {
        return resource.resourceUri;
    }

    /** Clones this object. */
    public Object clone() {
        try {
            // Deep-copies the entry so the clone is independent of this object.
            DAVResource clone = new DAVResource((LocalEntryBase) resource.clone());
            return clone;
        }
        catch (Exception e) {
            // Any failure during cloning gives null.
            return null;
        }
    }
}
