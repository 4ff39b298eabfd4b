package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class LegacyRecord extends DiskArrayStatusPage
{
    // Number of bytes in body of record.
    public static int recordSize = 992;
    private static int[] modeIdsFull = {
        1, 2, 4, 5, 6, 7, 8, 10, 14, 13 };
    private static int[] modeIdsShort = {
        1, 2, 4, 5, 6, 7, 8, 10 };
    private static String reportMode = null;

    /** Create new record from template and append to store. */
    LegacyRecord()
    {
        super('\u0006');
        synchronized (DataStore.lock) {
            address      = DataStore.findSpace(this.flags);
            headerLength = 0;
            bodyLength   = 0;
            minLength    = 992;
            pageBody     = new byte[recordSize];
            pageHeader   = new byte[32];
            DataStore.writeRecord(this);
        }
    } /* end creator */

    /** Read existing record from datastore. */
    public LegacyRecord(RandomAccessFile inf)
        throws IOException
    {
        super('\u0006');
        headerLength = inf.readShort();
        bodyLength = inf.readShort();
        pageBody = new byte[recordSize];
        pageHeader = new byte[32];
        inf.readFully(pageHeader);
        inf.readFully(pageBody);

        minLength = 992;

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
    public LegacyRecord(byte[] body)
    {
        super('\u0006');
        headerLength = 0;
        bodyLength   = 0;
        minLength    = 992;
        pageBody     = new byte[recordSize];
        pageHeader   = new byte[32];
        readPage(body);
    } /* end creator */

    /** Decode status bit of specified port. */
    private int decodeNullCode(int port)
    {
        int rawE;

        rawE = (pageBody[177] >> port - 1 & 1);
        return (rawE == 0) ? 33 : 34;
    } /* end decodeNullCode */

    /** Decode disk slot status code (with unit and slot biased) */
    private int decodeSlotCode(int unit, int slot, byte[] inf)
    {
        int qualifier, outCode;
        boolean isPresent = true;

        unit -= 1; /* bias */
        slot -= 1; /* bias */

        /* Is disc insert reported? */
        try {
            if (inf != null) {
                qualifier = (inf[8 + unit * 15 + slot]) & 0xff;
                isPresent = (qualifier & 0x80) != 0;
            }
        } catch(Exception exc) {
            /* no insertion data; assume present */
        }

        /* Get the nibble for this slot. */
        qualifier = pageBody[304 + unit * 8 + slot / 2];
        if ((slot & 1) == 0) {
            qualifier = qualifier >> 4;
        }
        qualifier &= 0xf;

        // Translate code to internal
        switch (qualifier) {

        case 0x1:
            /* Take account of disc insertion status. */
            outCode = (isPresent ? 1121 : 18);
            break;

        case 0x8:
            outCode = 610;
            break;

        case 0x9:
            outCode = 97;
            break;

        case 0xb:
            outCode = 18;
            break;

        case 0xd:
            outCode = 33;
            break;

        default:
            outCode = 1633;
            break;

        } /* end switch on qualifier */
        return outCode;
    } /*end decodeSlotCode */

    /** Decode status and warning bits (with unit and port biased) */
    private int decodeTryCode(int unit, int port, int offset)
    {
        int secVal, val;

        unit -= 1; /* bias */
        port -= 1; /* bias */


        /* Get primary and secondary values. */
        val = pageBody[offset + unit] >> port;
        secVal = pageBody[offset + 16 + unit] >> port;
        if ((val & 1) == 0) {
            /* not installed. */
            return 545;
        }
        if ((secVal & 1) == 0) {
            return 33;
        }
        return 34;
    } /* end decodeTryCode */

    int fetchPageCodeSize(int pageCode)
    {
        int len = 0;

        switch (pageCode) {
        case 48:
            len = 240;
            break;

        case 58:
            len = 736;
            break;

        case 62:
            len = 10816;
            break;
        }

        return len;
    } /* end fetchPageCodeSize */

    /** Decode specified monitor component status. */
    public int getStatus(int componentId, int unit, int subunit, byte[] inf)
    {
        int status;

        switch (componentId) {
        case 1:
            status = getFieldSize(176);
            break;
        case 2:
            status = decodeNullCode(subunit);
            break;
        case 4:
            status = decodeTryCode(unit, subunit, 224);
            break;
        case 5:
            status = decodeTryCode(unit, subunit, 192);
            break;
        case 6:
            status = getBitCondition(unit, subunit, 180);
            break;
        case 7:
            status = decodeSlotCode(unit, subunit, inf);
            break;
        case 8:
            status = decodeTryCode(unit, subunit, 256);
            break;
        case 10:
            status = decodeNewCode(unit, subunit);
            break;
        case 13:
            status = getBitValue(unit, subunit, 290);
            break;
        case 14:
            status = decodeLongCode(unit);
            break;

        default:
            status = 0;
            break;
        }
        return status;
    } /* end getStatus */


    /** Return ordered list of component ids to report. */
    public int[] getComponentIndices()
    {
        int[] modes;

        if (reportMode == null) {
            reportMode = Config.getStringValueOrDefault("TrueCopyReport", "yes").toLowerCase();
        }
        modes = (reportMode.equals("yes") ? modeIdsFull : modeIdsShort);
        return modes;
    } /* end getComponentIndices */

    /** Return number of rows and units for specified component. */
    public IntPair getComponentInfo(int member)
    {
        int rowcount = 0;
        int colcount = 0;

        switch (member)  {
        case 1:
            rowcount = 1;
            colcount = 1;
            break;
        case 2:
            rowcount = 1;
            colcount = 6;
            break;
        case 4:
            rowcount = 15;
            colcount = 2;
            break;
        case 5:
            rowcount = 15;
            colcount = 2;
            break;
        case 6:
            rowcount = 4;
            colcount = 2;
            break;
        case 7:
            rowcount = 15;
            colcount = 15;
            break;
        case 8:
            rowcount = 15;
            colcount = 2;
            break;
        case 10:
            rowcount = 2;
            colcount = 2;
            break;
        case 13:
            rowcount = 3;
            colcount = 1;
            break;
        case 14:
            rowcount = 2;
            colcount = 1;
            break;
        } /* end switch on member */
        return new IntPair(rowcount, colcount);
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

    /** Decode CTL status code (with node and port biased) */
    private int decodeNewCode(int nodeIdx, int portIdx)
    {
        int past, error, id;

        id = ((nodeIdx - 1) * 2) + (portIdx - 1);

        /* Get status and warning bits. */
        past = (pageBody[288] >> id & 1);
        error = ((pageBody[289] >> id) & 1);
        if (past == 0) {
            return 545;
        }
        return (error == 0) ? 33 : 34;
    } /* end decodeNewCode */

    /** Decode specified status bit. */
    private int decodeLongCode(int interval)
    {
        int outBit;
        interval -= 1; // bias;
        outBit = 1;
        if ((pageBody[928] >> interval & outBit) == 1) {
            return 34;
        }
        return 33;
    } /* end decodeLongCode */
}
