package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Page code 33 record of a DF600H array (store type 0x07). The body keeps the DF600 layout of
 * LegacyRecord in its first 992 bytes and adds the BK (11) and UPS (12) status behind it.
 */
final class DeviceProfile extends DiskArrayStatusPage
{
    // Number of bytes in body of record (page length 1301 plus 3).
    public static int recordSize = 1304;
    private static int[] modeIdsFull = {
        1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 14, 13 };
    private static int[] modeIdsShort = {
        1, 2, 4, 5, 6, 7, 8, 10, 11, 12 };
    private static String reportMode = null;

    /** Create new record from template and append to store. */
    DeviceProfile()
    {
        super('\u0007');
        synchronized (DataStore.lock) {
            address      = DataStore.findSpace(this.flags);
            headerLength = 0;
            bodyLength   = 0;
            minLength    = recordSize;
            pageBody     = new byte[recordSize];
            pageHeader   = new byte[32];
            DataStore.writeRecord(this);
        }
    } /* end creator */

    /** Read existing record from datastore. */
    public DeviceProfile(RandomAccessFile inf)
        throws IOException
    {
        super('\u0007');
        headerLength = inf.readShort();
        bodyLength = inf.readShort();
        pageBody = new byte[recordSize];
        pageHeader = new byte[32];
        inf.readFully(pageHeader);
        inf.readFully(pageBody);

        minLength = recordSize;

        // Older store versions lack the page keys.
        if (defaultKind >= 519) {
            this.page30Key = inf.readLong();
            this.page3AKey = inf.readLong();
        }
        if (defaultKind >= 520) {
            this.page3EKey = inf.readLong();
            inf.readFully(new byte[40]);
        }
    } /* end creator */

    /** Instance it for specified message content. */
    public DeviceProfile(byte[] body)
    {
        super('\u0007');
        headerLength = 0;
        bodyLength   = 0;
        minLength    = recordSize;
        pageBody     = new byte[recordSize];
        pageHeader   = new byte[32];
        readPage(body);
    } /* end creator */

    /** Decode status and warning bits (with unit and port biased), as the DF600 does. */
    private int decodeTryCode(int unit, int port, int offset)
    {
        unit -= 1; /* bias */
        port -= 1; /* bias */
        if ((pageBody[offset + unit] >> port & 1) == 0) {
            return 545;     /* not installed */
        }
        return ((pageBody[offset + 16 + unit] >> port & 1) == 0) ? 33 : 34;
    } /* end decodeTryCode */

    /** Decode one bit of a status byte: 33 clear, 34 set. */
    private int decodeBit(int offset, int bit)
    {
        return ((pageBody[offset] >> bit & 1) == 0) ? 33 : 34;
    }

    /** Decode disk slot status nibble (unit and slot biased), as the DF600 does. */
    private int decodeSlotCode(int unit, int slot, byte[] inf)
    {
        boolean isPresent = true;

        unit -= 1; /* bias */
        slot -= 1; /* bias */
        try {
            if (inf != null) {
                isPresent = (inf[8 + unit * 15 + slot] & 0x80) != 0;
            }
        } catch(Exception exc) {
            /* no insertion data; assume present */
        }
        int qualifier = pageBody[304 + unit * 8 + slot / 2];
        if ((slot & 1) == 0) {
            qualifier = qualifier >> 4;
        }
        switch (qualifier & 0xf) {
        case 0x1: return (isPresent ? 1121 : 18);
        case 0x8: return 610;
        case 0x9: return 97;
        case 0xb: return 18;
        case 0xd: return 33;
        default:  return 1633;
        }
    } /* end decodeSlotCode */

    int fetchPageCodeSize(int pageCode)
    {
        switch (pageCode) {
        case 48: return 240;
        case 58: return 736;
        case 62: return 10816;
        }
        return 0;
    } /* end fetchPageCodeSize */

    /** Decode specified monitor component status. */
    public int getStatus(int componentId, int unit, int subunit, byte[] inf)
    {
        switch (componentId) {
        case 1:  return getFieldSize(176);
        case 2:  return decodeBit(177, subunit - 1);
        case 4:  return decodeTryCode(unit, subunit, 224);
        case 5:  return decodeTryCode(unit, subunit, 192);
        case 6:  return getBitCondition(unit, subunit, 180);
        case 7:  return decodeSlotCode(unit, subunit, inf);
        case 8:  return decodeTryCode(unit, subunit, 256);
        case 10:
            if ((pageBody[288] >> ((unit - 1) * 2 + subunit - 1) & 1) == 0) {
                return 545;
            }
            return decodeBit(289, (unit - 1) * 2 + subunit - 1);
        case 11: return decodeTryCode(unit, subunit, 1232);     // BK
        case 12: return decodeTryCode(unit, subunit, 1264);     // UPS
        case 13: return getBitValue(unit, subunit, 290);
        case 14: return decodeBit(928, unit - 1);
        }
        return 0;
    } /* end getStatus */

    /** Return ordered list of component ids to report. */
    public int[] getComponentIndices()
    {
        if (reportMode == null) {
            reportMode = Config.getStringValueOrDefault("TrueCopyReport", "yes").toLowerCase();
        }
        return (reportMode.equals("yes") ? modeIdsFull : modeIdsShort);
    } /* end getComponentIndices */

    /** Return number of rows and units for specified component. */
    public IntPair getComponentInfo(int member)
    {
        switch (member)  {
        case 1:  return new IntPair(1, 1);
        case 2:  return new IntPair(1, 6);
        case 4:
        case 5:
        case 8:  return new IntPair(15, 2);
        case 6:  return new IntPair(4, 2);
        case 7:  return new IntPair(15, 15);
        case 10: return new IntPair(2, 2);
        case 11:
        case 12: return new IntPair(2, 1);
        case 13: return new IntPair(3, 1);
        case 14: return new IntPair(2, 1);
        }
        return new IntPair(0, 0);
    } /* end getComponentInfo */

    /** Get byte size for specified page code given this record template. */
    int getByteLength(byte pageCode)
    {
        return fetchPageCodeSize(pageCode);
    }

    public String getDescription()
    {
        return new String(pageBody, 8, 6);
    }
}
