package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An item of the SecurityStore: user, community, SNMPv3 user, proxy, SOCKS, SSL or remote user.
 * getLabel(0) is the item's key.
 */
interface Field
{
    String getLabel(int index);

    long getLongValue(int index);

    /** 1 community, 2 user, 3 none, 4 SNMPv3, 5 SOCKS, 6 remote user, 7 SSL, 8 caching proxy. */
    int getFieldType();

    void setValue(int index, String value);

    String toHtml();

    /** Takes the submitted form values; true if any changed. */
    boolean updateFrom(HTTPService service);

    /** Writes the item's fields at the file position (SecurityStore.save). */
    void writeTo(RandomAccessFile raf) throws IOException;
}
