package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

final class Df800Record extends DiskArrayStatusPage
{
    // Time the family names were last loaded from configuration.
    private static Date expiry = new Date(0);

    // Number of bytes in body of record.
    public static int recordSize = 7712;

    private static String reportMode = null;
    private static int[] modeIdsFull = {
        1, 2, 4, 5, 6, 7, 8, 11, 12, 14, 16, 18 };
    private static int[] modeIdsShort = {
        1, 2, 4, 5, 6, 7, 8, 11, 12, 14, 17, 18 };

    // Type codes we recognize.
    static final int typeM = 0;
    static final int typeH = 1;
    static final int typeS = 2;
    static final int typeSa = 4;
    static final int typeHx = 16;

    // Type codes in the order of the name tables.
    private static int[] typeCodes = {typeM, typeH, typeS, typeSa, typeHx};

    // Family tags; the last one stands for unknown families.
    private static String[] typeNames = { "M", "H", "S", "SA", "HX", "?" };

    // Names to report; the last one is the default.
    private static String[] unitNames = {
        null, null, null, null, null, "AMS/SMS" };

    // Unit limits
    private int maxUnitA;
    private int maxUnitB;
    private int maxUnitC;
    private int firstUnit;
    private int maxSlot;

    /** Create new record from template and append to store. */
    Df800Record()
    {
        super('\t');
        synchronized (DataStore.lock) {
            address      = DataStore.findSpace(flags);
            headerLength = 0;
            bodyLength   = 0;
            minLength    = recordSize;
            pageBody     = new byte[recordSize];
            pageHeader   = new byte[32];

            // Space is found and the record written under the store lock, so no other record can
            // claim the same address in between.
            DataStore.writeRecord(this);
        }
    }

    /** Read existing record from datastore. */
    public Df800Record(RandomAccessFile inf)
        throws IOException
    {
        super('\t');
        headerLength = inf.readShort();
        bodyLength = inf.readShort();
        pageBody = new byte[recordSize];
        pageHeader = new byte[32];
        minLength = recordSize;
        inf.readFully(pageHeader);

        inf.readFully(pageBody);
        // Limits must be computed after the body is read and before the page keys, since reading
        // the keys does not change the body.
        computeLimits();
        page30Key = inf.readLong();
        page3AKey = inf.readLong();
        page3EKey = inf.readLong();
        // The reserved 40 bytes are read to keep the file position in step with the record layout.
        inf.readFully(new byte[40]); // dummy reserved area.
        loadNames();
    }

    /** Create instance for specified message content. */
    public Df800Record(byte[] body)
    {
        super('\t');
        headerLength = 0;
        bodyLength = 0;
        minLength = recordSize;
        pageBody = new byte[recordSize];
        pageHeader = new byte[32];
        readPage(body);
        computeLimits();
        loadNames();
    }

    /** Decode battery status of specified unit and bit. */
    private int decodeBatteryCode(int unit, int bit)
    {
        int outBit;
        int minorE;
        int rawE, rawN;

        unit -= 1; /* bias */
        bit -= 1;  /* bias */

        /* Bits past the first pair are spaced two further on. */
        if (bit > 1) {
            bit += 2;
        }
        outBit = 1;

        /* First, status off.  We return null code. */
        if (unit < 4) {
            rawE = pageBody[402] >> unit;
        } else {
            rawE = pageBody[407] >> (unit - 4);
        }
        if ((rawE & outBit) == 0) {
            return 545;
        }

        /* Get minor status in rawN. */
        if (unit < 4) {
            rawN = pageBody[403 + unit] >> bit;
        } else {
            rawN = pageBody[404 + unit] >> bit;
        }

        // Only the two shifted positions 4 and 5 report 36/52; every other position reports 33/34.
        switch (bit) {
        case 4: {
            minorE = ((rawN & outBit) == 0) ? 36 : 52;
            break;
        }

        case 5: {
            minorE = ((rawN & outBit) == 0) ? 36 : 52;
            break;
        }

        default: {
            /* all the rest are standard */
            minorE = ((rawN & outBit) == 0) ? 33 : 34;
            break;
        }
        } /* end switch on bit */

        return minorE;
    } /* end decodeBatteryCode */

    /** Decode controller flag status code with unit number biased */
    private int decodeFlagCode(int unit)
    {
        int inBit, rawE;

        unit -= 1; /* bias */

        /* Get status to decode.  This is (unit % 4) */
        inBit = unit & 3;
        rawE = pageBody[401] >> inBit;

        if (inBit < 2) {
            return ((rawE & 1) == 0) ? 33 : 34;
        }
        return ((rawE & 1) == 0) ? 1 : 33;
    } /* end decodeFlagCode */

    /** Decode Common status codes. */
    protected int decodeByteCode(int unit, int minor, int offset)
    {
        int bits;
        int code;

        // Minor codes 3 and up read the status bytes 4 further on, and unit is 1-based, so unit 1
        // reads offset itself.
        if (minor > 2) {
            offset += 4;
        }
        bits = (pageBody[offset - 1 + unit] & 0xff);

        if ((minor & 1) == 1) {
            /* Odd minor codes. */
            switch (bits & 0xe0) {

            case 0xa0:
                code = 32771;
                break;

            case 0xc0:
                code = 16387;
                break;

            case 0x80:
                code = 65539;
                break;

            default:
                code = 3;
            }
        } else {
            /* Even minor code. */
            switch (bits & 0x18) {
            case 0:
                code = 33;
                break;

            case 8:
                code = 34;
                break;

            case 24:
                code = 545;
                break;

            default:
                code = 1090;
            }
        }
        return code;
    } /* end decodeByteCode */

    /** Decode disk slot status code (with unit and slot biased) */
    private int decodeSlot(int unit, int slot, byte[] inf)
    {
        int qualifier, outCode;
        boolean isPresent = true;

        unit -= 1; /* bias */
        slot -= 1; /* bias */

        /* Is disc insert reported? */
        try {
            if (inf != null) {
                // Insertion data is laid out as 30 bytes per unit starting at byte 16; a short or
                // absent array leaves the slot treated as present.
                qualifier = (inf[16 + unit * 30 + slot]) & 0xff;
                isPresent = (qualifier & 0x80) != 0;
            }
        } catch(Exception exc) {
            /* no insertion data; assume present */
        }

        /* Slot flagged in bitmap: report it directly. */
        if (((pageBody[6688 + unit * 4 + slot / 8] >> (slot % 8)) & 1) != 0) {
            return 18;
        }

        /* Get the nibble for this slot. */
        qualifier = pageBody[832 + unit * 15 + slot / 2];
        if ((slot & 1) == 0) {
            qualifier = qualifier >> 4;
        }
        qualifier &= 0xf;

        /* Translate code to internal */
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
    } /* end decodeSlot */

    /** Decode a pair of status bits at offset and offset + 64. */
    private int decodeBitPair(int unit, int port, int offset)
    {
        int outCode, port_bit;

        unit -= 1; /* bias */
        port -= 1; /* bias */

        port_bit = 32;
        // Bits at offset report 32 or 544, and the matching bits 64 bytes on add 2 or 1, so both
        // sets always contribute to the result.
        outCode  = ((pageBody[offset + unit] >> port) & 1) != 0 ?
            port_bit : 544;

        /* check other byte */
        outCode |= ((pageBody[offset + 64 + unit] >> port) & 1) != 0 ?
            2 : 1;
        return outCode;
    }

    int fetchPageCodeSize(int pageCode)
    {
        int len = 0;

        switch (pageCode) {
        case 48:
            len = 1960;
            break;

        case 58:
            // Sizes of pages 58 and 62 depend on the family code in byte 3; page codes not listed
            // give length 0.
            switch (pageBody[3]) {
            case typeM:
                len = 5296;
                break;
            case typeH:
                len = 7056;
                break;
            case typeS:
            case typeSa:
                len = 3536;
                break;
            default:
                len = 10416;
            }
            break;

        case 62:
            switch (pageBody[3]) {
            case typeM:
                len = 103688;
                break;
            case typeH:
                len = 138248;
                break;
            case typeS:
            case typeSa:
                len = 69128;
                break;
            default:
                len = 259208;
            }
            break;
        }
        return len;
    } /* end fetchPageCodeSize */

    /** Decode specified monitor component status. */
    public int getStatus(int componentId, int unit, int subunit, byte[] inf)
    {
        int status;

        // Component ids not listed here report status 0.
        switch (componentId) {
        case 1:
            status = getFieldSize(400);
            break;
        case 2:
            status = decodeBatteryCode(unit, subunit);
            break;
        case 4:
            status = decodeBitPair(unit, subunit, 560);
            break;
        case 5:
            status = decodeBitPair(unit, subunit, 432);
            break;
        case 6:
            status = decodeByteCode(unit, subunit, 416);
            break;
        case 7:
            status = decodeSlot(unit, subunit, inf);
            break;
        case 8:
            status = decodeBitPair(unit, subunit, 688);
            break;
        case 11:
            status = decodeFlagCode(unit);
            break;
        case 12:
            status = decodeGotoCode(unit);
            break;
        case 14:
            status = decodeCharCode(unit);
            break;

        case 16:
            status = decodeLanCode(unit, subunit);
            break;
        case 17:
            status = decodeIfCode(unit, subunit);
            break;
        case 18:
            status = decodeDoCode(unit, subunit);
            break;

        default:
            status = 0;
            break;
        }
        return status;
    } /* end getStatus */


    /** Return label for specified component qualifiers. */
    public String describe(int member, int unit, int subunit)
    {
        int realUnit = unit - 1;
        int realSlot = subunit - 1;
        String name = COMPONENT_NAMES[member];
        String loc;

        switch (member) {
        case 2:
            loc = name + "-" + (unit - 1);

            /* Append position under node. */
            switch (subunit) {
            case 1:
                loc += " [Voltage]";
                break;
            case 2:
                loc += " [Mount]";
                break;
            case 3:
                loc += " [Assistant Charging]";
                break;
            case 4:
                loc += " [Initial Charging]";
                break;
            case 5:
                loc += " [Interface]";
                break;
            case 6:
                loc += " [Charge Circuit]";
                break;
            }
            return loc;

        case 4:
        case 5:
        case 8:
            switch (pageBody[3]) {
            case typeH:
            case typeHx:
                // For H and HX families unit 1 is the controller and later units are numbered from
                // 0, so unit 3 is shown as Unit-1.
                if (unit == 1) {
                    return name + " (Ctrlr/" + realSlot + ')';
                }
                return name + " (Unit-" + (unit - 2) + '/' + realSlot + ')';
            default:
                return name + " (Unit-" + realUnit + '/' + realSlot + ')';
            }

        case 11:
            switch (unit) {
            case 1:
                return name + "[CTL-0]";
            case 2:
                return name + "[CTL-1]";
            case 3:
                return name + "[BK-Less Valid]";
            default:
                return name;
            }

        case 12:
            switch (unit) {
            case 1:
                return name + " #1";
            case 2:
                return name + " #2";
            default:
                return name;
            }

        case 16:
            // The port label repeats the controller number and adds a letter from the subunit, so
            // unit 2, subunit 3 gives "(CTL-1, Port 1C)".
            return name + " (CTL-" + realUnit + ", Port " + realUnit
                + (char) ('A' + realSlot) + ')';

        case 17:
            if (unit == 1) {
                return "SA SubSystem Replacement - " + realSlot;
            }
            return "Repair HDU Insertion - " + realSlot;

        default:
            return super.describe(member, unit, subunit);
        } /* end switch on member */
    } /* end describe */

    /** Return ordered list of component ids to report. */
    public int[] getComponentIndices()
    {
        if (reportMode == null) {
            // The setting is read once and kept for the life of the process; this family always
            // reports the full list whatever it holds.
            reportMode = Config.getStringValueOrDefault("TrueCopyReport", "yes").toLowerCase();
        }
        return modeIdsFull;
    }

    /** Get byte size for specified page code given this record template. */
    int getByteLength(byte pageCode)
    {
        return fetchPageCodeSize(pageCode);
    }

    /** Return number of rows and units for specified component (device). */
    public IntPair getComponentInfo(int mode)
    {
        int rowcount = 0;
        int colcount = 0;

        switch (mode)  {
        case 1:
            rowcount = 1;
            colcount = 1;
            break;
        case 2:
            rowcount = 6;
            colcount = 6;
            break;
        case 4:
            rowcount = maxUnitB;
            colcount = 2;
            break;
        case 5:
            rowcount = maxUnitA;
            switch (pageBody[3]) {
            case typeH:
            case typeHx:
                colcount = 4;
                break;
            default:
                colcount = 2;
            }
            break;
        case 6:
            colcount = 4;
            switch (pageBody[3]) {
            case typeM:
                rowcount = 2;
                break;
            case typeS:
            case typeSa:
                rowcount = 1;
                break;
            default:
                rowcount = 4;
            }
            break;
        case 7:
            rowcount = firstUnit;
            colcount = maxSlot;
            break;
        case 8:
            rowcount = maxUnitC;
            colcount = 2;
            break;
        case 11:
            rowcount = 3;
            colcount = 1;
            break;
        case 12:
            rowcount = 1;
            colcount = 1;
            break;
        case 14:
            rowcount = 2;
            colcount = 1;
            break;
        case 16:
            rowcount = 2;
            switch (pageBody[3]) {
            case typeM:
                colcount = 4;
                break;
            case typeS:
            case typeSa:
                colcount = 2;
                break;
            default:
                colcount = 8;
            }
            break;
        case 17:
            rowcount = 2;
            colcount = 2;
            break;
        case 18:
            rowcount = 2;
            switch (pageBody[3]) {
            case typeM:
            case typeS:
            case typeSa:
                colcount = 1;
                break;
            default:
                colcount = 2;
            }
            break;
        } /* end switch on mode */

        return new IntPair(rowcount, colcount);
    } /* end getComponentInfo */

    /** Return default name used for specified unit type. */
    static String defaultUnitName()
    {
        loadNames();
        int lastIdx = unitNames.length - 1;
        return unitNames[lastIdx];
    }

    /** Return name for this unit type. */
    String getUnitName()
    {
        String name;
        // Codes not in typeCodes, and codes with no configured name, both fall back to the last,
        // default name.
        int last = typeCodes.length;

        for (int i = 0 ; i < last ; i++) {
            int code = typeCodes[i];

            // pageBody[3] is a signed byte, so only family codes 0-127 can match.
            if (pageBody[3] == code) {

                /* Found its code. Can we name it? */
                if (unitNames[i] != null) {
                    name = unitNames[i];
                } else {
                    name = defaultUnitName();
                }
                return name;
            }
        }
        return unitNames[unitNames.length - 1]; // always present
    }



    /** Return model tag for unit of this type. */
    String getModelTag()
    {
        String code;

        switch (pageBody[3]) {
        case typeM:
            code = "htdf8mp";
            break;

        case typeH:
        default:
            code = "htdf8hp";
            break;

        case typeS:
            code = "htdf8sp";
            break;

        case typeSa:
            code = "htdf8sap";
            break;

        case typeHx:
            code = "htdf8hxp";
            break;
        }
        return code;
    } /* end getModelTag */

    public String getDescription()
    {
        // The description is the 8 bytes at offset 8, decoded with the platform default charset.
        return new String(pageBody, 8, 8);
    }

    /** Decode LAN status code with port biased. */
    private int decodeLanCode(int unit, int port)
    {
        int outBit, evenBit, oddBit;

        unit -= 1; /* bias */
        port -= 1; /* bias */


        /* Check status bit. */
        outBit = 1;
        // Each unit has two LAN bytes, but only the first of each pair is read; a clear status bit
        // means not installed whatever the warning bit says.
        if ((pageBody[5744 + unit * 2] >> port & 1) == 1) {
            evenBit = outBit;
        } else {
            evenBit = 0;
        }

        /* Check warning bit. */
        if ((pageBody[5748 + unit * 2] >> port & outBit) == 1) {
            oddBit = outBit;
        } else {
            oddBit = 0;
        }


        if (0 == evenBit) {
            return 545; /* looks like not installed */
        }
        return (0 == oddBit) ? 33 : 34;
    } /* end decodeLanCode */

    /** Decode DTA status code with port biased. */
    private int decodeDoCode(int unit, int port)
    {
        int outBit, evenBit, oddBit;

        unit -= 1; /* bias */
        port -= 1; /* bias */


        /* Check status bit. */
        outBit = 1;
        if ((pageBody[5752 + unit] >> port & 1) == 1) {
            evenBit = outBit;
        } else {
            evenBit = 0;
        }

        /* Check warning bit. */
        if ((pageBody[5756 + unit] >> port & outBit) == 1) {
            oddBit = outBit;
        } else {
            oddBit = 0;
        }


        if (0 == evenBit) {
            return 545; /* looks like not installed */
        }
        return (0 == oddBit) ? 33 : 34;
    } /* end decodeDoCode */


    /** Load unit family names from configuration when they are stale. */
    private static void loadNames()
    {
        String deflt;

        // Names are reloaded only when configuration is newer than the last load; the initial
        // epoch time forces the first load.
        if (Config.isBeforeStartup(expiry)) {
            expiry = new Date();

            deflt = Config.getStringValueOrDefault("DF800name", "H:AMS1200 M:AMS600 S:AMS400 SA:SMS100 ?:AMS/SMS");

            /* Pick up assigned names from text. */
            parseAssignments(deflt, typeNames, unitNames);
        }
    } /* end loadNames */

    /** Return status for specified bit. */
    private int decodeIfCode(int unit, int bit)
    {
        int outBit;

        unit -= 1; /* bias */
        bit -= 1;  /* bias */
        outBit = 1;

        /* Status off?  We return null code. */
        if ((pageBody[5760 + unit] >> bit & outBit) == 0) {
            return 545;
        }

        return 34;
    } /* end decodeIfCode */

    /** Find nonzero unit and slot limits.  Revise slot limit based on node type. */
    void computeLimits()
    {
        int lastRow, discount, qualifier;

        // Wipe stale limits.
        maxUnitA = 0;
        maxUnitB = 0;
        maxUnitC = 0;
        firstUnit = 0;
        maxSlot = 0;

        discount = 0;

        // The family code in byte 3 sets how many rows are scanned; unknown codes take the largest
        // HX row count.
        switch (pageBody[3]) {
        case typeS:
            lastRow = 16;
            break;

        case typeM:
            lastRow = 24;
            break;

        case typeH:
            lastRow = 32;
            discount = 1;
            break;

        case typeSa:
            lastRow = 16;
            break;

        case typeHx:
        default:
            lastRow = 60;
            discount = 1;
            break;
        }

        /* Scan from end to beginning. */
        for (int i = (lastRow - 1) ; i >= 0 ; i--) {

            /* Get last nonzero slot. */
            for (int slot = 29 ; slot >= 0 ; slot--) {

                // A slot's nibble is read with the same 15-byte row stride and nibble order as
                // decodeSlot: even slots take the high nibble, odd slots the low nibble.
                qualifier = pageBody[832 + i * 15 + slot / 2];
                if ((slot & 1) != 0) {
                    qualifier = qualifier & 0xf;
                } else {
                    qualifier = qualifier >> 4;
                }
                if (qualifier != 0) {
                    /* Found one. */
                    if (slot > maxSlot) {
                        maxSlot = slot;
                    }
                }

                // Keep track of last nonzero row.
                if ((firstUnit == 0) && (qualifier != 0)) {
                    firstUnit = i;
                }
            }

            // Keep track of each last nonzero row.
            if ((maxUnitA == 0) && (pageBody[432 + i + discount] != 0)) {
                maxUnitA = i;
            }
            if ((maxUnitB == 0) && (pageBody[560 + i + discount] != 0)) {
                maxUnitB = i;
            }
            if ((maxUnitC == 0) && (pageBody[688 + i + discount] != 0)) {
                maxUnitC = i;
            }
        }

        // Turn indexes into counts.
        maxUnitA++;
        maxUnitB++;
        maxUnitC++;
        firstUnit++;

        // Rounds the slot count to one of two widths: any nonzero slot at index 15 or later gives
        // 30 columns, anything else gives 15, including a page with no nonzero slots.
        maxSlot = (maxSlot >= 15) ? 30 : 15;
    } /* end computeLimits */

    /** Decode specified message content. */
    public void readPage(byte[] source)
    {
        // The super class fills the body, and the limits depend on it, so they are recomputed
        // after every page read.
        super.readPage(source);
        computeLimits();
    }

    /** Decode status bit of specified port. */
    private int decodeCharCode(int port) {
        int outBit = 1;
        port -= 1; // bias
        boolean isStale = (pageBody[1696] >> port & outBit) == 1;
        if (isStale) {
            return 34;
        } else {
            return 33;
        }
    }

    /** Decode status bit of specified unit. */
    private int decodeGotoCode(int unit)
    {
        int outBit = 1;
        unit -= 1;
        // Only the low bit of the unit picks the bit, so units 1 and 3 read the same bit.
        boolean fails = (pageBody[412] >> (unit & 1) & outBit) != 0;
        return fails ? 34 : 33;
    }
}
